package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.integration.resource.ImportBundle;

import java.io.File;

/**
 * A {@link FilesystemBundle} which is used for import. Also holds the item contained in the bundle.
 */
public class FilesystemImportBundle extends FilesystemBundle implements ImportBundle {

    private BundledItem bundledItem = null;

    public FilesystemImportBundle(File baseDir) {
        super(baseDir);
    }

    @Override
    public void setBundledItem(BundledItem bundledItem) {
        this.bundledItem = bundledItem;
    }

    @Override
    public BundledItem getBundledItem() {
        return bundledItem;
    }

}
