package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.process.ItemTreeReplicatorProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Process for duplicating content types.
 *
 */
@Component("contentTypeTreeReplicatorProcess")
public class ContentTypeTreeReplicatorProcess implements ItemTreeReplicatorProcess<ContentType> {

    /**
     * All duplication is delegated to this helper, built once per bean from the injected content
     * type service, resource reader and resource writer.
     */
    private final ReplicationHelper<ContentType> replicationHelper;

    @Autowired
    public ContentTypeTreeReplicatorProcess(
            @Qualifier("contentTypeBusinessService") ItemBusinessService<ContentType> contentTypeBusinessService,
            @Qualifier("rootResourceReader") ResourceReader resourceReader,
            @Qualifier("resourceWriter") ResourceWriter resourceWriter) {
        this.replicationHelper = new ReplicationHelper<ContentType>(contentTypeBusinessService, resourceReader,
                resourceWriter);
    }

    /**
     * duplicate a content type; a content type has no children.
     *
     * @param source the content type to duplicate
     * @param target the parent of the duplicate
     * @param includeSource should clone from source item?
     * @return the duplicated content type; null when includeSource is false
     * @throws FoundationException thrown by the service layer
     */
    @Override
    public ContentType duplicateItem(ContentType source, BaseContainer target, Boolean includeSource)
            throws FoundationException {
        // With includeSource false nothing is created at all, because a content type has no
        // children to copy. Unboxing a null includeSource throws a NullPointerException.
        if (!includeSource) {
            return null;
        }
        ContentType cloned = replicationHelper.cloneItem(source, target);
        // The clone's properties are rewritten from the source's uuid and name right after the
        // clone is created, so they refer to the copy.
        replicationHelper.replaceSourceUuidAndNameInProperties(source, cloned);
        return cloned;
    }
}
