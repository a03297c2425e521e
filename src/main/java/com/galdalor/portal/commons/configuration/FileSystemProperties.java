package com.galdalor.portal.commons.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Settings of the local file system the portal works on ({@code portal.filesystem.*}).
 */
@Component
@ConfigurationProperties(prefix = "portal.filesystem")
public class FileSystemProperties {

    private String tempDir;

    /**
     * @return the folder for temporary files; the Java virtual machine's temporary folder when none is set
     */
    public String getTempDir() {
        // Blank or whitespace-only values count as unset, so "  " falls back to the java.io.tmpdir
        // system property.
        return StringUtils.hasText(tempDir) ? tempDir : System.getProperty("java.io.tmpdir");
    }

    public void setTempDir(final String tempDir) {
        this.tempDir = tempDir;
    }
}
