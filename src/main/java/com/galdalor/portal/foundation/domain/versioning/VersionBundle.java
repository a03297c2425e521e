/*
 * Wraps a publishing Bundle with a PackageType that picks which of its lists holds the versioned
 * items: links for LINK, pages otherwise. The factory turns a type name into the enum, or logs a
 * warning and returns null for a name that is not a constant. The copying constructor takes the
 * context item name of a single item as the override name and only warns when there are several
 * items.
 */
package com.galdalor.portal.foundation.domain.versioning;

import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.publishing.Bundle;
import com.galdalor.portal.manager.versioning.LoggerFactory;
import com.galdalor.portal.manager.versioning.logging.WarnLogEvents;

import java.util.List;

import org.springframework.util.StringUtils;

public class VersionBundle extends Bundle {
    
    private PackageType packageType;

    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(VersionBundle.class);

    public static VersionBundle createVersionBundle(Bundle bundle, String packageTypeName) {
        try {
            // The match is exact and case-sensitive: "PAGE" gives a PAGE bundle, while "page"
            // lands in the catch and yields null, so callers must check the result.
            PackageType packageType = PackageType.valueOf(packageTypeName);
            return new VersionBundle(bundle, packageType);
        } catch (IllegalArgumentException e) {
            LOGGER.warn(WarnLogEvents.UNSUPPORTED_PACKAGE_TYPE, packageTypeName);
            return null;
        }
    }


    public VersionBundle(PackageType packageType) {
        super();
        this.packageType = packageType;
    }

    public VersionBundle(Bundle pBundle, PackageType packageType) {
        super(pBundle);
        this.packageType = packageType;
        
        // Must follow the assignment of packageType above, because getBundleItems chooses its list
        // from that field.
        List<Item> items = getBundleItems();
        if (items != null) {
            if (items.size() == 1) {
                Item versionableItem = items.get(0);
                String pageContextItemName = versionableItem.getContextItemName();

                // set the extended name for this package (package consisting of single item)
                setOverrideContextItemName(pageContextItemName);
                
                // Tests the value just stored, so a null, empty or blank context name is still set
                // and only logged.
                if (!StringUtils.hasText(getOverrideContextItemName())) {                    
                    LOGGER.warn(WarnLogEvents.NO_CONTEXT_NAME, versionableItem.getItemType());
                }
                
            } else if (items != null && items.size() > 1) {
                LOGGER.warn(WarnLogEvents.MULTIPLE_ITEMS, items.get(0).getItemType(), items.get(0).getItemType());
            }
        }
    }


	/**
	 * Needs at least one bundle item; on an empty list get(0) throws IndexOutOfBoundsException.
	 */
	public String getBundleItemUuid() {
		return getBundleItems().get(0).getUuid();
	}

    public PackageType getPackageType() {
        return packageType;
    }

    /**
     * @return a list of Page or Link objects depending on the package type
     */
    @SuppressWarnings("unchecked")
    protected <T extends Item> List<T> getBundleItems() {
        // Any other value, including a null packageType, falls through to the pages list.
        if (packageType == PackageType.LINK) {
            return (List<T>) getLinks();
        } else {
            // Pages is also default
            return (List<T>) getPages();
        }
    }

}
