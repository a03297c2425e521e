/*
 * Builds publication references for CMIS objects: createContentItemRef copies the object id,
 * repository id, cmis:path and publish state into a ContentItemRef. When a publication's existing
 * refs are supplied, it also links the new ref to the CommonItemRef of the entry with the same
 * item name.
 */
package com.galdalor.portal.contentservices.business.publishing;

import com.galdalor.portal.commons.api.publishing.CommonItemRef;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.contentservices.model.PublishStates;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;

import org.apache.chemistry.opencmis.commons.data.ObjectData;

public class PublicationHelper {

    private PublicationHelper() {

    }

    public static ContentItemRef createContentItemRef(String repositoryId, ObjectData relatedObject, ContentItemRefs contentItemRefsInPublication) {
        ContentItemRef contentItemRef = new ContentItemRef();
        contentItemRef.setItemName(relatedObject.getId());
        contentItemRef.setContextItemName(repositoryId);
        // getPublishState is evaluated twice here; a missing bb:publishState property leaves the
        // action type null rather than failing.
        String publishState = getPublishState(relatedObject) != null ? getPublishState(relatedObject).name() : null;
        contentItemRef.setActionType(publishState);
        contentItemRef.setItemTitle(CmisMapper.getStringProperty(relatedObject, "cmis:path"));
        if (contentItemRefsInPublication != null) {
            contentItemRef.setItemRef(getCommonItemRef(contentItemRefsInPublication, contentItemRef));
        }
        return contentItemRef;
    }

    /**
     * Linear scan that returns the item ref of the first entry whose item name equals the given
     * ref's, or null when nothing matches; the given ref must have a non-null name, or the equals
     * call throws.
     */
    public static CommonItemRef getCommonItemRef(ContentItemRefs contentItemRefsInPublication,
                                          ContentItemRef contentItem) {
        for (ContentItemRef itemInPublication : contentItemRefsInPublication) {
            if (contentItem.getItemName().equals(itemInPublication.getItemName())) {
                return itemInPublication.getItemRef();
            }
        }
        return null;
    }

    public static ContentItemRef createContentItemRef(String repositoryId, ObjectData relatedObject) {
        return createContentItemRef(repositoryId, relatedObject, null);
    }

    public static PublishStates getPublishState(ObjectData object){
        String stateValue = CmisMapper.getStringProperty(object, "bb:publishState");
        PublishStates state;
        if (stateValue !=null) {
            // Enum valueOf throws IllegalArgumentException when the stored text is not exactly the
            // name of a PublishStates constant, including a difference in case.
            state = PublishStates.valueOf(stateValue);
        } else {
            state = null;
        }
        return state;
    }

}
