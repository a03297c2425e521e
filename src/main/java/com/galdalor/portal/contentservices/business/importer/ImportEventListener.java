package com.galdalor.portal.contentservices.business.importer;

import com.galdalor.portal.contentservices.importexport.domain.ContentItem;

import org.apache.chemistry.opencmis.commons.data.ObjectData;

/**
 * Import listener gets notified on import events on {@link ImportStage} implementations, which
 * implements {@link ImportEventSource} and {@link ContentBundleImporter} which delegates import event
 * notifications from an {@link ImportStage}.
 */
public interface ImportEventListener {

    /**
     * Called for each import event a stage reports; the stage and settings in effect are passed
     * with the item and the resulting object.
     */
    void handleImportEvent(
            ContentItem contentItem,
            ObjectData importedObject,
            ImportEventType eventType,
            ImportStage importStage,
            ImportSettings importSettings);
}
