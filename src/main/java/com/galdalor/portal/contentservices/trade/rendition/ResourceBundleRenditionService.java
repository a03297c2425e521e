/*
 * Wires the resource bundle rendition engine, chosen by bean qualifier, into the generic rendition
 * service for the `resourceRepository` repository and enables it at construction. Create and
 * update requests are passed straight to the engine. That means a create returns a ZIP rendition
 * or an empty map, and an update always throws. Parent creation returns null.
 */
package com.galdalor.portal.contentservices.trade.rendition;

import com.galdalor.portal.contentservices.rendition.engine.RenditionEngine;
import com.galdalor.portal.contentservices.rendition.service.RenditionService;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * {@link RenditionService} which uses the {@link ResourceBundleRenditionEngine}.
 * 
 */
@Component
public class ResourceBundleRenditionService extends RenditionService {

    @Autowired
    public ResourceBundleRenditionService(
            @Qualifier("resourceBundleRenditionEngine") final RenditionEngine renditionEngine) {
        // The repository id matches the one the engine uses for all its lookups, so renditions are
        // produced only for objects of that repository.
        super(renditionEngine, new String[] {"resourceRepository"});
        setEnabled(true);
    }

    @Override
    public Map<RenditionData, OutputStream> executeCreate(final ObjectData objectData, final InputStream inStream) {
        return getRenditionEngine().createRenditions(objectData, inStream);
    }

    @Override
    public Map<RenditionData, OutputStream> executeUpdate(final ObjectData objectData, final InputStream inStream) {
        return getRenditionEngine().updateRenditions(objectData, inStream);
    }

    @Override
    public Map<RenditionData, OutputStream> executeParentCreate(final ObjectData objectData) {
        // No parent renditions exist for resource bundles; null is returned, as the engine's own
        // `createParentRenditions` does.
        return null;
    }
}
