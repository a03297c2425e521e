package com.galdalor.portal.contentservices.configuration;

import com.galdalor.buildingblocks.context.ContextScoped;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Configuration of the local file system used by content services: the folder that holds content
 * files ({@code contentservices.filesystem.fileLocation}) and the folder for temporary files
 * ({@code contentservices.filesystem.tempDir}).
 */
@Component
@ContextScoped
@ConfigurationProperties(prefix = "contentservices.filesystem")
public class FileSystemConfiguration {

    /**
     * There is no fallback here, so this stays null when the property is not set.
     */
    private String fileLocation;
    private String tempDir;

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    /**
     * Falls back to the temporary folder of the Java virtual machine when none is set.
     */
    public String getTempDir() {
        // isBlank also treats an empty or whitespace-only value as unset. For example, "  " falls
        // back to java.io.tmpdir.
        return StringUtils.isBlank(tempDir) ? System.getProperty("java.io.tmpdir") : tempDir;
    }

    public void setTempDir(String tempDir) {
        // The value is stored exactly as given. The fallback is applied only when the getter reads
        // it.
        this.tempDir = tempDir;
    }
}
