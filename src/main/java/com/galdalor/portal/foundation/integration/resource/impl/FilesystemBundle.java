/*
 * Treats one folder on disk as a bundle of resources and resolves relative paths against it.
 * getResource returns a file only when its canonical form lies under the folder's canonical form.
 * containsResource builds on getResource and also checks that the file exists.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.integration.resource.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * {@link com.galdalor.portal.foundation.integration.resource.Bundle} which is backed by a filesystem folder.
 */
public class FilesystemBundle implements Bundle {

    private final File bundleLocation;

    public FilesystemBundle(File bundleLocation) {
        Objects.requireNonNull(bundleLocation, "bundleLocation value must be set");
        this.bundleLocation = bundleLocation;
    }

    @Override
    public File getBundleLocation() {
        return bundleLocation;
    }
    
    @Override
    public File getResource(String path) {
        if (path != null) {
            File file = new File(bundleLocation, path);
            if (isInsideBundle(file)) {
                return file;
            }
        }
        
        return null;
    }
    
    @Override
    public boolean containsResource(String path) {
        File resource = getResource(path);
        return resource != null && resource.exists();
    }

    /**
     * Canonical paths collapse ".." and follow symbolic links, and Path.startsWith compares whole
     * name elements. With folder /tmp/b, "x/y" passes, "../c" becomes /tmp/c and fails, and a
     * sibling /tmp/b2 also fails. A path that cannot be made canonical counts as outside.
     */
    private boolean isInsideBundle(File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(bundleLocation.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }
    
    @Override
    public String toString() {
        return new ToStringBuilder(this).append(bundleLocation.getAbsolutePath()).toString();
    }
}
