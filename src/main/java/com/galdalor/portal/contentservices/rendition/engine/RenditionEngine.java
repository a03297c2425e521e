package com.galdalor.portal.contentservices.rendition.engine;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;

/**
 *
 * This class implements all rendition management operations such as
 * creating, updating and managing the rendition based on the Object Data received
 * from the content object
 *
 */
public abstract class RenditionEngine {

    /**
     * Set once by the constructor and never changed. Subclasses read it through getKind() and use
     * it as the rendition kind.
     */
    private String kind;

    /**
     * creates and returns a random UUID based stream ID
     */
    protected String generateSid() {
        // Each call returns a new id, so two renditions of the same object and size still get
        // different stream ids.
        return "sid-" + UUID.randomUUID();
    }

    /**
     * @param kind the kind of renditions this engine produces
     */
    public RenditionEngine(String kind) {
        // The kind is stored as given; null is accepted here and passed on to every rendition this
        // engine produces.
        this.kind = kind;
    }

    /**
     * Each Rendition Engine needs to implement this method, which is used for
     * creating all renditions. The return type includes the rendition meta-data
     * and objects holding the rendition files
     *
     * @param objectData    Object data of the object associated with the rendition
     * @param inStream      An Input Stream which is needed for reading the content object
     * @param args          Additional arguments needed by the engine
     * @return a map of rendition data to rendition
     */
    public abstract Map<RenditionData, OutputStream> createRenditions(ObjectData objectData, InputStream inStream, Object... args);

    /**
     * Each Rendition Engine needs to implement this method, which is used for
     * updating all renditions. The return type includes the rendition meta-data
     * and objects holding the rendition files
     *
     * @param objectData    Object data of the object associated with the rendition
     * @param inStream      An Input Stream which is needed for reading the content object
     * @param args          Additional arguments needed by the engine
     * @return a map of rendition data to rendition
     */
    public abstract Map<RenditionData, OutputStream> updateRenditions(ObjectData objectData, InputStream inStream, Object... args);

    /**
     * Each Rendition Engine needs to implement this method, which is used for
     * creating all renditions for a source object. The return type includes the rendition meta-data
     * and objects holding the rendition files
     *
     * @param objectData    Object data of the object associated with the rendition
     * @param args          Additional arguments needed by the engine
     * @return a map of rendition data to rendition
     */
    public abstract Map<RenditionData, OutputStream> createParentRenditions(ObjectData objectData, Object... args);

    /**
     * Returns the kind of Rendition Engine
     *
     * @return The Rendition Engine kind
     */
    public String getKind() {
        // Thumbnail renditions copy this value into the kind field of their RenditionData.
        return kind;
    }
}
