/*
 * Serves import/export resources from a local folder named by the configuration property
 * "foundation.filesystem.contextroot". Every lookup goes through resolve, which joins that root
 * and the canonical path into a FileSystemResource. read and readAsString hand that resource to
 * the injected ResourceDao for its content, exists asks the resource itself, and copy copies the
 * resolved directory. The constructor checks the root and creates it if needed before any call, so
 * a misconfigured root stops bean creation instead of failing on first use.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceDao;
import com.galdalor.portal.foundation.integration.resource.logging.LogEvents;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

/**
 * This class is a simple POJO with only methods for reading resources from ResourceDao.
 */
public class FilesystemResourceReader extends AbstractResourceReader {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(FilesystemResourceReader.class);

    /**
     * Root folder path exactly as configured; resolve prefixes it to every path, and it is never
     * null or blank once the constructor returns.
     */
    private final transient String externalContextRoot;

    private final transient ResourceDao resourceDao;

    /**
     * Constructor.
     * 
     * @param applicationConfiguration
     *            Reference to application configuration.
     * @param pResourceDao
     *            ResourceDao.
     */
    @Autowired
    public FilesystemResourceReader(ApplicationConfiguration applicationConfiguration, @Qualifier("resourceDao") ResourceDao pResourceDao) {
        this.resourceDao = pResourceDao;
        this.externalContextRoot = applicationConfiguration.getString("foundation.filesystem.contextroot");
        // hasText rejects null, empty and whitespace-only values, so a property of "  " fails here
        // just like a missing one.
        if (!StringUtils.hasText(externalContextRoot)) {
            LOGGER.error(LogEvents.ERROR.EXTERNAL_CONTEXT_ROOT_NOT_SET);
            throw new FoundationConfigurationException(
                    "Property 'foundation.filesystem.contextroot' is mandatory for export/import");
        }

        // check if external context root exists
        File folder = new File(externalContextRoot);
        if (!folder.exists()) {
            LOGGER.info("External context root {} doesn't exist. Attempting to create it", externalContextRoot);
            // mkdirs also creates missing parent folders; a false return means the folder could
            // not be made, which ends construction with a BeanCreationException.
            if (!folder.mkdirs()) {
                LOGGER.error(LogEvents.ERROR.EXTERNAL_CONTEXT_ROOT_CREATE_ERROR, folder.getAbsolutePath());
                throw new BeanCreationException("The system couldn't create external context root "
                        + folder.getAbsolutePath() + ". Import/Export will not work.");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] read(final CanonicalPath path) throws IOException {
        final Resource resource = resolve(path);
        return resourceDao.fetchResourceAsByteArray(resource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String readAsString(final CanonicalPath path) throws IOException {
        final Resource resource = resolve(path);
        return resourceDao.fetchResourceAsString(resource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource resolve(final CanonicalPath path) {
        // Plain string join with the platform separator: root "/data/portal" and path
        // "widgets/a.js" give "/data/portal/widgets/a.js" on a Unix system. The path is not
        // checked or normalised here.
        return new FileSystemResource(externalContextRoot + File.separatorChar + path.getPath());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists(final CanonicalPath path) {
        final Resource resource = resolve(path);
        return resource.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] zip(String directoryPath) throws IOException {
        // The directory path goes to the inherited zipDirectory as given, without passing through
        // resolve here.
        return zipDirectory(directoryPath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copy(final String relativePath, final File targetDirectory) throws IOException {
        // Resolves the relative path below the root and copies that directory's whole tree, files
        // and subfolders, into targetDirectory.
        FileUtils.copyDirectory(resolve(new CanonicalPath(relativePath)).getFile(), targetDirectory);
    }
}
