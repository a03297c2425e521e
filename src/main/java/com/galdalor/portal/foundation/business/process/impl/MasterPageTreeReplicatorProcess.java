/*
 * Duplicates a master page tree. With includeSource true, it clones the page into the target
 * through ReplicationHelper, duplicates the source's children under the clone, has
 * LinkBusinessService create the master page links the clone lacks, and finally replaces
 * references to the source's uuid and name in the clone's properties. With includeSource false
 * nothing is copied and null is returned. DelegatingTreeReplicatorProcess selects this class for
 * any Page whose isMasterPage() is true.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.process.ItemTreeReplicatorProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("masterPageTreeReplicatorProcess")
public class MasterPageTreeReplicatorProcess implements ItemTreeReplicatorProcess<Page> {

    /**
     * Used only to create the clone's missing master page links.
     */
    private final LinkBusinessService linkBusinessService;

    /**
     * Does the generic cloning, child duplication and property rewriting, backed by the page
     * business service and the resource reader and writer.
     */
    private final ReplicationHelper<Page> replicationHelper;

    @Autowired
    public MasterPageTreeReplicatorProcess(
            @Qualifier("pageBusinessService") ItemBusinessService<Page> pageBusinessService,
            @Qualifier("linkBusinessService") LinkBusinessService pLinkBusinessService,
            @Qualifier("rootResourceReader") ResourceReader resourceReader,
            @Qualifier("resourceWriter") ResourceWriter resourceWriter) {
        this.linkBusinessService = pLinkBusinessService;
        this.replicationHelper = new ReplicationHelper<Page>(pageBusinessService, resourceReader,
                resourceWriter);
    }

    @Override
    public Page duplicateItem(Page source, BaseContainer target, Boolean includeSource)
            throws FoundationException {
        // Unlike the link replicator, children are not copied into the target in this case; the
        // caller simply gets null.
        if (!includeSource) {
            return null;
        }

        Page cloned = replicationHelper.cloneItem(source, target);
        // Children are attached to the clone, so the clone must be created first.
        replicationHelper.duplicateChildren(source, cloned);

        // create the missing master page links for the cloned master page
        linkBusinessService.createMissingMasterPageLink(cloned);

        // Runs last, after children and links exist, so that fields and properties referring to
        // the source are switched to refer to the clone.
        replicationHelper.replaceSourceUuidAndNameInProperties(source, cloned);

        return cloned;
    }
}
