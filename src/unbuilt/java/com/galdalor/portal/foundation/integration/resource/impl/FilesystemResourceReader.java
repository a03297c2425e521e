/*
 * Reads resources from a root folder on local disk, taken from the resource location
 * configuration. The constructor rejects a missing path and creates the folder if needed. Every
 * read then resolves a CanonicalPath by appending it to that root. copy duplicates a whole
 * directory tree into a target folder, and the static resources root is the default root followed
 * by the context path.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.configuration.ResourceLocationConfiguration;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * {@link com.galdalor.portal.foundation.integration.resource.ResourceReader} for filesystem profile.
 */
public class FilesystemResourceReader extends AbstractResourceReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilesystemResourceReader.class);
    private final String rootFolder;

    @Autowired
    public FilesystemResourceReader(ResourceLocationConfiguration resourceLocationConfiguration) {
        // A null path makes the constructor fail with the configuration exception; the supplier
        // logs the error before returning it.
        rootFolder = Optional.ofNullable(resourceLocationConfiguration.getPath())
                .orElseThrow(this::filesystemConfigurationError);

        File folder = new File(rootFolder);
        if (!folder.exists()) {
            LOGGER.info("External context root {} doesn't exist. Attempting to create it", rootFolder);
            // Failing to create the root throws BeanCreationException, so the bean is never
            // created rather than running without a root.
            if (!folder.mkdirs()) {
                LOGGER.error("The system couldn't create external context root {}. Import/Export will not work. "
                        + "Check log for detailed information about the error", folder.getAbsolutePath());
                throw new BeanCreationException("The system couldn't create external context root "
                        + folder.getAbsolutePath() + ". Import/Export will not work.");
            }
        }
    }

    @Override
    public String readAsString(CanonicalPath path)
            throws IOException {

        Resource r = readResource(path);
        InputStream inputStream = null;
        try {
            inputStream = r.getInputStream();
            byte[] returnedBytes = IOUtils.toByteArray(inputStream);
            return new String(returnedBytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("The requested resource not found, cause : {}. Check log for detailed information"
                    + " about the error", path, e);
            // The rethrown exception carries only the path; the original cause is logged above but
            // not attached.
            throw new IOException("File not found " + path.getPath());
        } finally {
            // closeQuietly accepts null, which covers the case where getInputStream itself failed.
            IOUtils.closeQuietly(inputStream);
        }

    }

    @Override
    protected Resource readResource(CanonicalPath path) {
        // For example, a root of /data/res and a path of js/app.js give /data/res/js/app.js.
        return new FileSystemResource(rootFolder + File.separatorChar + path.getPath());
    }

    @Override
    public void copy(String relativePath, File targetDirectory) throws IOException {

        Resource resource = readResource(new CanonicalPath(relativePath));

        // A missing source only logs a warning, so the target folder stays as it was and the
        // caller gets no exception.
        if (resource.exists()) {
            FileUtils.copyDirectory(resource.getFile(), targetDirectory);
        } else {
            LOGGER.warn("Resource {} does not exist. Check static resource storage - based on"
                    + " portal.resourcelocation.profile property", relativePath);
        }
    }

    @Override
    public String getStaticResourcesRoot(String defaultRoot, String contextPath) {
        String givenContextPath = contextPath;
        // A null context path counts as empty, so "/static" with "/ctx" gives "/static/ctx", and
        // with null gives "/static".
        if (givenContextPath == null) {
            givenContextPath = "";
        }
        return defaultRoot + givenContextPath;
    }

    private FoundationConfigurationException filesystemConfigurationError() {
        LOGGER.error("Property 'portal.resourcelocation.path' must be configured for import/export to work."
                + " When export/import is activated in the configuration, the mentioned property must also be set.");
        return new FoundationConfigurationException("Property 'portal.resourcelocation.path' must be configured for "
                + "import/export to work. When export/import is activated in the configuration, the mentioned "
                + "property must also be set.");
    }

}
