/*
 * Reads a file under a configured external resources directory and returns its bytes.
 * exportResourceFile looks up the base directory from BackbaseConfiguration on every call, joins
 * the requested relative path onto it, and checks that the normalised result still lies under the
 * normalised base. A file that is missing or outside the base is reported as
 * ItemNotFoundException. A missing configuration value is reported as
 * FoundationConfigurationException.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.business.service.ResourceExportBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ResourceExportBusinessServiceImpl implements ResourceExportBusinessService {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ResourceExportBusinessServiceImpl.class);
    public static final String RESOURCES_LOCATION = "foundation.external.resources.location";
    private final BackbaseConfiguration configuration;

    /**
     * Instantiates a new resource export bz service impl.
     */
    @Autowired
    public ResourceExportBusinessServiceImpl(@Qualifier("backbaseConfiguration") BackbaseConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public byte[] exportResourceFile(String filepath) throws ItemNotFoundException, IOException {
        // The location is read on each call, so a change to the configuration value takes effect
        // on the next export.
        String resourceLocation = configuration.getString(RESOURCES_LOCATION);
        if (resourceLocation == null) {
            throw new FoundationConfigurationException("External resources were not configured");
        }
        // The relative path is joined by plain string concatenation, so segments such as ".." in
        // it are kept until the normalisation below.
        File file = new File(resourceLocation + File.separator + filepath);
        // only files inside the configured resource location may be exported
        Path basePath = new File(resourceLocation).getAbsoluteFile().toPath().normalize();
        // normalize() removes "." and ".." segments. For example, base "/data/res" with filepath
        // "../etc/x" becomes "/data/etc/x", which fails the startsWith test below. Path.startsWith
        // compares whole path elements, so "/data/resources" does not count as being under
        // "/data/res".
        Path filePath = file.getAbsoluteFile().toPath().normalize();
        if (file.exists() && filePath.startsWith(basePath)) {
            LOGGER.debug("exporting file: {}", file.getAbsolutePath());
            return FileUtils.readFileToByteArray(file);
        } else {
            // A file outside the base and a file that does not exist both end here, so the caller
            // sees the same exception for both.
            throw new ItemNotFoundException("The specified resource: '" + file.getAbsolutePath() + "' does not exist");
        }
    }
}
