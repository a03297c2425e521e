package com.galdalor.portal.contentservices.structuredcontent.reference.parser;

/**
 * Reference conversion modes.
 */
public enum ReferenceConversionMode {
    /**
     * References are not replaced if modified ({@link ReferenceConversionMode#NONE}).
     */
    NONE,
    
    /**
     * References are converted to the {@code contentRef} format. This mode
     * stores runtime information directly as part of the JSON instance
     * {@link #CONVERT_CONTENTREFS}.
     */
    CONVERT_CONTENTREFS,
    
    /**
     * Same as {@link #CONVERT_CONTENTREFS}, but deletes unused content relationships
     * automatically ({@link #CONVERT_RELATIONSHIPS}).
     */
    CONVERT_RELATIONSHIPS,
    
    /**
     * References are de-referenced (ie. the corresponding value is written into the field
     * instead) ({@link #DEREFERENCE}).
     */
    DEREFERENCE;
}
