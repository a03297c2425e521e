package com.galdalor.portal.foundation.domain.versioning;

/**
 * The supported Version Package Types.
 * 
 */
public enum PackageType {
    /**
     * VersionBundle.createVersionBundle matches these names exactly and case-sensitively; renaming
     * a constant breaks the lookup.
     */
    LINK, PAGE;

}
