/*
 * Pairs an Item with its import location string for the ImportBundle item list, and also exposes a
 * FileFilter field.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.io.FileFilter;

public class BundledItem {

    private Item item;
    private String importLocation;
    private FileFilter fileFilter;

    public BundledItem(Item item, String importLocation) {
        this.item = item;
        this.importLocation = importLocation;
    }

    public Item getItem() {
        return item;
    }

    public String getImportLocation() {
        return importLocation;
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

}
