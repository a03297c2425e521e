/*
 * Holds the two results of preparing an export: the directory the bundle was assembled in and the
 * item's resource path. Both are fixed at construction.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.integration.resource.ExportBundle;

import java.io.File;

public class FilesystemExportBundle implements ExportBundle {

    /**
     * Directory containing the assembled bundle, including its model.xml.
     */
    private final File bundleLocation;
    private final String itemResourcePath;

    public FilesystemExportBundle(final File bundleLocation, final String itemResourcePath) {
        this.bundleLocation = bundleLocation;
        this.itemResourcePath = itemResourcePath;
    }

    @Override
    public File getExportBundleLocation() {
        return this.bundleLocation;
    }

    @Override
    public String getItemResourcePath() {
        return this.itemResourcePath;
    }
}
