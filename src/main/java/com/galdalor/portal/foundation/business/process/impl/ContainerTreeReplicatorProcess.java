package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.process.ItemTreeReplicatorProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Process for duplicating container trees.
 *
 */
@Component("containerTreeReplicatorProcess")
public class ContainerTreeReplicatorProcess implements ItemTreeReplicatorProcess<Container> {

    /**
     * All duplication is delegated to this helper. It is built once per bean from the injected
     * container service, resource reader and resource writer.
     */
    private final ReplicationHelper<Container> replicationHelper;

    @Autowired
    public ContainerTreeReplicatorProcess(
            @Qualifier("containerBusinessService") ItemBusinessService<Container> containerBusinessService,
            @Qualifier("rootResourceReader") ResourceReader resourceReader,
            @Qualifier("resourceWriter") ResourceWriter resourceWriter) {
        this.replicationHelper = new ReplicationHelper<Container>(containerBusinessService, resourceReader,
                resourceWriter);
    }

    /**
     * duplicate a container with its children.
     *
     * @param source the container to duplicate
     * @param target the parent of the duplicate
     * @param includeSource should clone from source item? If false only the children are duplicated.
     * @return the duplicated container; null when includeSource is false
     * @throws FoundationException thrown by the service layer
     */
    @Override
    public Container duplicateItem(Container source, BaseContainer target, Boolean includeSource)
            throws FoundationException {
        Container cloned = null;
        // includeSource is a Boolean and is unboxed here, so passing null throws a
        // NullPointerException before anything is copied.
        if (includeSource) {
            cloned = replicationHelper.cloneItem(source, target);
        }
        // The children go under the clone when the source itself was copied. Otherwise they go
        // directly under the target, so with includeSource false the target receives the source's
        // children and null is returned.
        replicationHelper.duplicateChildren(source, includeSource ? cloned : target);
        if (includeSource) {
            // This runs only after the children have been duplicated, so the clone's properties
            // are rewritten once its whole subtree exists.
            replicationHelper.replaceSourceUuidAndNameInProperties(source, cloned);
        }
        return cloned;
    }
}
