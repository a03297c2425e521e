package com.galdalor.portal.orchestrator.domain;

/**
 * <p>
 * The BundleType defines the different types of bundles that can be imported or exported.
 * <p>
 * The BundleType is an enum and contains the names of the <code>Bundle</code>s.
 * 
 */
public enum BundleType {
    /**
     * The portalserver bundle name.
     */
    PORTAL_SERVER("portalserver.xml"),

    /**
     * The ContentServices bundle name.
     */
    CONTENT_SERVICES("contentservices.zip"),
    
    /**
     * The Resource bundle name.
     */
    RESOURCE("resource.zip"),
    
    /**
     * The repository bundle name.
     */
    REPOSITORY("repository.xml"),
    
    /**
     * Old bundle type, kept for backwards compatibility.
     */
    OLD_PORTAL_SERVER_FOR_VALIDATION_ONLY("portalserver.bundle"),
    
    /**
     * Old bundle type, kept for backwards compatibility.
     */
    CONTENT_SERVICES_CMIS("contentservices.bundle"),

    /**
     * Old bundle type, kept for backwards compatibility.
     */
    CONTENT_SERVICES_CS("contentservices543.bundle");

    /**
     * The bundle file name; toString returns it, so string use yields e.g. "portalserver.xml"
     * rather than the constant name.
     */
    private final String text;

    private BundleType(final String pText) {
        this.text = pText;
    }

    @Override
    public String toString() {
        return text;
    }

}
