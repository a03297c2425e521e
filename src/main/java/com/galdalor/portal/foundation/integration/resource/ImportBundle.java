/*
 * Contract for a bundle on disk: its location, lookup of contained files by resource root path,
 * and a BundledItem list that can be added to or replaced as a whole.
 */
package com.galdalor.portal.foundation.integration.resource;

import com.galdalor.portal.foundation.integration.resource.impl.BundledItem;

import java.io.File;
import java.util.List;

public interface ImportBundle {

    boolean containsResource(String resourceRootPath);

    File getResource(String resourceRootPath);

    File getBundleLocation();

    void addBundledItem(BundledItem bundledItem);

    void setBundledItems(List<BundledItem> bundledItems);

    List<BundledItem> getBundledItems();

}
