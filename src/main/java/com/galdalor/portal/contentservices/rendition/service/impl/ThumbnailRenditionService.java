package com.galdalor.portal.contentservices.rendition.service.impl;

import com.galdalor.portal.contentservices.rendition.engine.RenditionEngine;
import com.galdalor.portal.contentservices.rendition.service.RenditionService;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;

/**
 * Invokes the Thumbnail rendition engine to create the renditions for a particular content object.
 * This could be any Image
 */

public class ThumbnailRenditionService extends RenditionService {

    /**
     * Values are used as size strings by the engine, despite the declared Integer element type;
     * setFormats takes a raw List.
     */
    private List<Integer> formats;
    /**
     * @param renditionEngine   An instance of the RenditionEngine that is used by
     *                          this rendition service implementation
     */
    protected ThumbnailRenditionService(RenditionEngine renditionEngine) {
        // Matches repository names made only of ASCII letters, digits and hyphens, such as
        // "my-repo1". A name with an underscore or a dot does not match.
        super(renditionEngine, new String[]{"^[a-zA-Z0-9-]+"});
    }

    @Override
    public Map<RenditionData, OutputStream> executeCreate(ObjectData objectData, InputStream inStream) {
        // If formats was never set, the engine receives null and returns null.
        return getRenditionEngine().createRenditions(objectData, inStream, formats);
    }

    @Override
    public Map<RenditionData, OutputStream> executeUpdate(ObjectData objectData, InputStream inStream) {
        return getRenditionEngine().updateRenditions(objectData, inStream, formats);
    }

    @Override
    public Map<RenditionData, OutputStream> executeParentCreate(ObjectData objectData) {
        // Returns null, while the engine itself returns an empty map for parent renditions.
        return null;
    }

    public void setFormats(List formats) {
        this.formats = formats;
    }

}
