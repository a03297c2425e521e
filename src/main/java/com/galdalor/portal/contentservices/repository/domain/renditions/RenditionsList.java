/*
 * Holds the renditions collection given to its creator constructor and returns that same reference
 * from getRenditions.
 */
package com.galdalor.portal.contentservices.repository.domain.renditions;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Collection;

public class RenditionsList {
    private final Collection<RenditionDataImpl> renditions;

    @JsonCreator
    public RenditionsList(Collection<RenditionDataImpl> renditions) {
        this.renditions = renditions;
    }

    public Collection<RenditionDataImpl> getRenditions() {
        return renditions;
    }
}
