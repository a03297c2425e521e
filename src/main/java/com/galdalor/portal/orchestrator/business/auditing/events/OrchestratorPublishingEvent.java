/*
 * Turns one work package action into a list of audit records: one package-level record, then one
 * per link item in the package's item list, then one per publish request whose source item is
 * content. The actor on every record is the approver given at construction, or the package owner
 * when that approver is null. Each item record takes its type from the package event type combined
 * with the item's publish action, so an approved package with an unpublish item yields
 * APPROVED_UNPUBLISHED. The four subclasses only fix the package event type and approver.
 */
package com.galdalor.portal.orchestrator.business.auditing.events;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.MultiAuditable;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.events.AbstractOrchestratorEvent;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines a work package publishing event. It produces audit
 * events for the work package itself and for its link and content items.
 */
public class OrchestratorPublishingEvent extends AbstractOrchestratorEvent implements MultiAuditable {

    /**
     * Compared against the upper-cased source item type, so "content" and "Content" also match.
     */
    private static final String CONTENT_ITEM_TYPE = "CONTENT";
    /**
     * Item type written on the single package-level record; item records carry their own
     * upper-cased item type.
     */
    private static final String PACKAGE_ITEM_TYPE = "PACKAGE";

    private final AuditEventType auditEventType;
    private final String approverId;

    /**
     *
     * Constructs an instance of OrchestratorPublishingEvent based on
     * WorkPackage, audit event type and approver id.
     *
     * @param pWorkPackage
     *            Work Package that should be published
     * @param pAuditEventType
     *            Audit event type that should be used for the audit
     *            event
     * @param pApproverId
     *            Approver id of the user that approved the package
     */
    public OrchestratorPublishingEvent(WorkPackage pWorkPackage, AuditEventType pAuditEventType, String pApproverId) {
        super(pWorkPackage);
        auditEventType = pAuditEventType;
        approverId = pApproverId;
    }

    @Override
    public List<AuditEvent> toAuditEvents() {

        WorkPackage workPackage = getWorkPackage();
        String actorId;
        // A null approver, which PublishedPackageEvent always passes, attributes every record to
        // the package owner instead.
        if (approverId == null) {
            actorId = workPackage.getOwnerUserId();
        } else {
            actorId = approverId;
        }

        List<AuditEvent> auditEvents = new ArrayList<>();
        // The package name fills both positions that item records fill with item name and item
        // title.
        auditEvents.add(new AuditEvent(actorId, auditEventType, workPackage.getPortalName(), workPackage.getWorkPackageName(), workPackage
                .getWorkPackageName(), PACKAGE_ITEM_TYPE));

        // Records come out in a fixed order: package first, then links, then content items; with
        // no matching items the list holds only the package record.
        addWorkPackageItemsAudit(auditEvents, actorId, workPackage);
        addWorkPackageContentItemsAudit(auditEvents, actorId, workPackage);
        return auditEvents;

    }

    private void addWorkPackageContentItemsAudit(List<AuditEvent> auditEvents, String actorId, WorkPackage workPackage) {
        List<PublishRequest> publishRequests = new ArrayList<>(workPackage.getPublishRequests());
        for (PublishRequest publishRequest : publishRequests) {
            final SourceItemRef sourceItemRef = publishRequest.getSourceItemReference();
            // Requests without a source item reference are skipped, but a reference whose item
            // type is null throws NullPointerException at toUpperCase and aborts the whole
            // conversion.
            if (sourceItemRef != null && CONTENT_ITEM_TYPE.equals(sourceItemRef.getItemType().toUpperCase())) {
                auditEvents.add(createAuditEvent(actorId, workPackage.getPortalName(), sourceItemRef));
            }
        }
    }

    private void addWorkPackageItemsAudit(List<AuditEvent> auditEvents, String actorId, WorkPackage workPackage) {
        final List<ItemRef> itemRefList = workPackage.getItemRefList();
        for (ItemRef itemRef : itemRefList) {
            // Only LINK items produce records here, matched case-insensitively against
            // ItemType.LINK's string form; a null item type simply does not match.
            if (ItemType.LINK.toString().equalsIgnoreCase(itemRef.getItemType())) {
                auditEvents.add(createAuditEvent(actorId, workPackage.getPortalName(), itemRef));
            }
        }
    }

    /**
     * Serves both link and content items, since SourceItemRef is passed as an ItemRef; the item
     * type is upper-cased here, so it must not be null.
     */
    private AuditEvent createAuditEvent(String actorId, String portalName, ItemRef itemRef) {
        AuditEventType itemAuditEventType = extractAuditEventType(auditEventType, itemRef);
        return new AuditEvent(actorId, itemAuditEventType, portalName, itemRef.getItemName(), itemRef.getItemTitle(), itemRef.getItemType()
                .toUpperCase());
    }

    /**
     * The parameter shadows the field but always receives the field's value. UNPUBLISH actions map
     * to the matching *_UNPUBLISHED type and every other action to *_PUBLISHED; a package type
     * other than approved, rejected or revoked, such as PUBLISHED_PACKAGE, falls through to plain
     * UNPUBLISHED or PUBLISHED.
     */
    private AuditEventType extractAuditEventType(AuditEventType auditEventType, ItemRef itemRef) {

        // equals is called on the item's publish action type, so a null action type throws here.
        if (itemRef.getPublishActionType().equals(PublishActionType.UNPUBLISH)) {
            // Extract unpublished event type
            if (auditEventType.equals(AuditEventType.APPROVED_PACKAGE)) {
                return AuditEventType.APPROVED_UNPUBLISHED;
            } else if (auditEventType.equals(AuditEventType.REJECTED_PACKAGE)) {
                return AuditEventType.REJECTED_UNPUBLISHED;
            } else if (auditEventType.equals(AuditEventType.REVOKED_PACKAGE)) {
                return AuditEventType.REVOKED_UNPUBLISHED;
            }
            return AuditEventType.UNPUBLISHED;
        } else {
            // Extract published event type
            if (auditEventType.equals(AuditEventType.APPROVED_PACKAGE)) {
                return AuditEventType.APPROVED_PUBLISHED;
            } else if (auditEventType.equals(AuditEventType.REJECTED_PACKAGE)) {
                return AuditEventType.REJECTED_PUBLISHED;
            } else if (auditEventType.equals(AuditEventType.REVOKED_PACKAGE)) {
                return AuditEventType.REVOKED_PUBLISHED;
            }
            return AuditEventType.PUBLISHED;
        }
    }

    /**
     * Return the type of the audit event.
     *
     * @return the type of the audit event.
     */
    public AuditEventType getAuditEventType() {
        return auditEventType;
    }
}
