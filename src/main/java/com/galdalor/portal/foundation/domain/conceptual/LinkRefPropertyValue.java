package com.galdalor.portal.foundation.domain.conceptual;

/**
 * Property value which can reference another item
 */
public class LinkRefPropertyValue extends BasePropertyValue<String> {
    
    /**
     * Type tag stored with the value; it marks the value as a link reference.
     */
    private static final String LINK_REF = "linkRef";

    /**
     * Creates a new LinkRefPropertyValue based on a content ref BasePropertyValue
     * @param contentRefPropertyValue
     */
    public LinkRefPropertyValue(ContentRefPropertyValue contentRefPropertyValue) {
        // This constructor does not set the type itself, so the copy keeps whatever type the
        // source carries.
        super(contentRefPropertyValue);
    }

    public LinkRefPropertyValue() {
        super();
        this.setType(LINK_REF);
    }
    
    /**
     * The raw string is stored directly and the type is set to linkRef.
     */
    public LinkRefPropertyValue(String pValue) {
        super();
        super.setValue(pValue);
        this.setType(LINK_REF);
    }
}
