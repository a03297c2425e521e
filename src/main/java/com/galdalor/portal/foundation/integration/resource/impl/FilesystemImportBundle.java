/*
 * Import bundle backed by a directory on disk. Resource paths are resolved relative to that base
 * directory, and containsResource checks the file system on each call. The bundle also holds the
 * mutable list of items found in it, which callers fill through addBundledItem or replace through
 * setBundledItems.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.integration.resource.ImportBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilesystemImportBundle implements ImportBundle {

    private final File bundleLocation;
    private List<BundledItem> bundledItems = new ArrayList<BundledItem>();

    public FilesystemImportBundle(final File baseDir) {
        this.bundleLocation = baseDir;
    }

    /**
     * Checks the file system on every call; nothing is cached.
     */
    @Override
    public boolean containsResource(final String path) {
        return getResource(path).exists();
    }

    @Override
    public File getResource(final String path) {
        // The path is joined to the base directory as given, without normalisation.
        return new File(bundleLocation, path);
    }

    @Override
    public File getBundleLocation() {
        return this.bundleLocation;
    }

    @Override
    public void addBundledItem(final BundledItem bundledItem) {
        this.bundledItems.add(bundledItem);
    }

    /**
     * Replaces the list reference, so later addBundledItem calls modify the list the caller passed
     * in.
     */
    @Override
    public void setBundledItems(final List<BundledItem> bundledItems) {
        this.bundledItems = bundledItems;
    }

    @Override
    public List<BundledItem> getBundledItems() {
        // Returns the live list, not a copy, so callers' changes affect the bundle.
        return this.bundledItems;
    }
}
