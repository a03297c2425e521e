/*
 * Runs a chain of import stages and relays their import events. Stages run in the order they were
 * added. Each stage receives the processed-item list returned by the previous stage, and the first
 * stage receives an empty list. Each stage's errors are merged into one set, so a message repeated
 * across stages is kept once. Stages that are event sources get this importer registered as their
 * listener, and it forwards every event to its own listeners.
 */
package com.galdalor.portal.contentservices.business.importer;

import com.galdalor.portal.contentservices.importexport.domain.ContentItem;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.ObjectData;

/**
 * Content item importer which process through a list of configured {@link ImportStage}. Each
 * {@link ImportStage} can register one or multiply {@link ImportEventListener}. Import event listeners will be
 * notified about items getting imported.
 */
public class ContentBundleImporter implements ImportEventListener {

    private List<ImportStage> importStages = Lists.newArrayList();
    private List<ImportEventListener> eventListeners = Lists.newArrayList();
    private List<String> processedItems = Lists.newArrayList();
    private Set<String> errors = Sets.newHashSet();

    /**
     * The constructor is private, so this factory is the only way to obtain an importer; the add
     * methods return this for chaining.
     */
    public static ContentBundleImporter newImporter() {
        return new ContentBundleImporter();
    }

    public ContentBundleImporter addEventListener(ImportEventListener eventListener) {
        if (eventListener == null) {
            throw new IllegalArgumentException("Import event listener is missing.");
        }
        eventListeners.add(eventListener);
        return this;
    }

    public ContentBundleImporter addStage(ImportStage stage) {
        if (stage == null) {
            throw new IllegalArgumentException("Import stage is missing.");
        }
        // Registration happens when the stage is added, yet listeners added later still receive
        // events, because forwarding reads the listener list at dispatch time.
        if (stage instanceof ImportEventSource) {
            ((ImportEventSource) stage).registerEventListener(this);
        }
        importStages.add(stage);
        return this;
    }

    public void startImport() {
        for (ImportStage stage : importStages) {
            // The returned list replaces the current one, so a stage that drops items hides them
            // from every later stage.
            processedItems = stage.startImport(processedItems);
            // If a stage throws, the later stages never run. A second startImport call resumes
            // from the previous run's processed items and errors, because neither is reset.
            errors.addAll(stage.getErrors());
        }
    }

    public Set<String> getErrors() {
        return errors;
    }

    @Override
    public void handleImportEvent(
            ContentItem contentItem,
            ObjectData importedObject,
            ImportEventType eventType,
            ImportStage currentStage,
            ImportSettings settings) {

        // Listeners are called in registration order; an exception from one stops delivery to the
        // rest.
        for (ImportEventListener eventListener : eventListeners) {
            eventListener.handleImportEvent(contentItem, importedObject, eventType, currentStage, settings);
        }
    }

    private ContentBundleImporter() {
    }
}
