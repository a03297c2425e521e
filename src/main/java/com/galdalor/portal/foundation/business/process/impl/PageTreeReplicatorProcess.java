package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.process.ItemTreeReplicatorProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Process for duplicating page trees.
 *
 */
@Component("pageTreeReplicatorProcess")
public class PageTreeReplicatorProcess implements ItemTreeReplicatorProcess<Page> {

	private final ReplicationHelper<Page> replicationHelper;

    /**
     * Spring injects the page service and the root resource reader by qualifier, so the helper
     * reads resources from the root reader, not a per-context one.
     */
    @Autowired
    public PageTreeReplicatorProcess(
            @Qualifier("pageBusinessService") ItemBusinessService<Page> pageBusinessService,
            @Qualifier("rootResourceReader") ResourceReader resourceReader,
            @Qualifier("resourceWriter") ResourceWriter resourceWriter) {

        // Built with a raw type, so the helper is unchecked here; its casts to T rely on the page
        // service returning pages.
        this.replicationHelper = new ReplicationHelper(pageBusinessService, resourceReader, resourceWriter);
    }

    /**
     * duplicate a page and reset all properties that should only be set once.
     *
     * @param source
     *            the page / parent of the page tree that will be duplicated
     * @param target
     *            the target of the page after it's duplicated.
     *            Could be a page, it's the parent of the duplicated item
     * @param includeSource
     *            should clone from source item?
     * @return the duplicated page
     * @throws FoundationException
     *             exceptions thrown by the service calls..
     */
    @Override
    public Page duplicateItem(Page source, BaseContainer target, Boolean includeSource) throws FoundationException {

        // Stays null when includeSource is false, so the children are duplicated into the target
        // and null is returned.
        Page cloned = null;
        if (includeSource) {
        	cloned = replicationHelper.cloneItem(source, target);
        }
        // Children run after the clone is stored, so they can be created under the stored parent;
        // with includeSource false the source itself is left unduplicated.
        replicationHelper.duplicateChildren(source, includeSource ? cloned : target);
        if (includeSource) {
        	// Rewrites runs last so they reach the duplicated children too, which exist only after
        	// the step above.
        	replicationHelper.replaceSourceUuidAndNameInProperties(source, cloned);
        }

        return cloned;
    }
}
