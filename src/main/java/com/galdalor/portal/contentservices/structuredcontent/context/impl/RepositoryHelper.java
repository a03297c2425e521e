/*
 * Bundles the reference, relationship and content stream helpers into one context object that
 * Spring builds through constructor injection, with each parameter bound to the bean named in its
 * qualifier. The three references are fixed at construction and handed out unchanged by the
 * getters, so every caller sharing this context works through the same helper instances.
 */
package com.galdalor.portal.contentservices.structuredcontent.context.impl;

import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.util.ContentStreamHelper;
import com.galdalor.portal.contentservices.structuredcontent.util.ReferenceHelper;
import com.galdalor.portal.contentservices.structuredcontent.util.RelationshipHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Repository helper context giving access to the reference, relationship and content stream helpers.
 *
 */

public final class RepositoryHelper implements RepositoryHelperContext {

    private final ReferenceHelper referenceHelper;
    private final RelationshipHelper relationshipHelper;
    private final ContentStreamHelper contentStreamHelper;

    /**
     * Arguments are stored without a null check, so a missing helper only shows up when a getter's
     * result is used.
     */
    @Autowired
    public RepositoryHelper(@Qualifier("referenceUtils") ReferenceHelper referenceHelper,
            @Qualifier("relationshipUtils") RelationshipHelper relationshipHelper, 
                    @Qualifier("contentStreamUtils") ContentStreamHelper contentStreamHelper) {
        
        this.referenceHelper = referenceHelper;
        this.relationshipHelper = relationshipHelper;
        this.contentStreamHelper = contentStreamHelper;
    }

    @Override
    public ReferenceHelper getReferenceHelper() {
        return referenceHelper;
    }

    @Override
    public RelationshipHelper getRelationshipHelper() {
        return relationshipHelper;
    }

    @Override
    public ContentStreamHelper getContentStreamHelper() {
        return contentStreamHelper;
    }

}
