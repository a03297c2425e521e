package com.galdalor.portal.contentservices.commons;

/**
 * Custom rendition kinds for content services.
 */
public interface CsRenditionKind {

    /**
     * Return all renditions when requesting a rendition stream.
     */
    static final String ALL_RENDITIONS = "*";

    /**
     * Specific rendition used for rendering structured content.
     */
    static final String STRUCTURED_RENDERER_INPUT = "bb:structuredRendererInput";

}
