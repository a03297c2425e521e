/*
 * Kinds of import event: stage start, content item imported or skipped, relationship imported.
 */
package com.galdalor.portal.contentservices.business.importer;

public enum ImportEventType {
    START_IMPORT_STAGE, CONTENT_ITEM_IMPORTED, CONTENT_ITEM_SKIPPED, RELATIONSHIP_IMPORTED
}
