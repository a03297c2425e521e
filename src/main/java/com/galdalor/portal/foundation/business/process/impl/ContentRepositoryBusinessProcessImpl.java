/*
 * Makes sure a portal has a "portalRepository" item in its catalog whose repository id property is
 * the portal's uuid, then asks content services to create the matching repository. It also reads
 * that id back by portal name. createRepository updates the item when it exists and creates it
 * otherwise. All of this runs in one transaction that joins or starts as needed and rolls back on
 * checked exceptions too.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.process.ContentRepositoryBusinessProcess;
import com.galdalor.portal.foundation.business.service.ContentBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.Portal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the "portalRepository" catalog item of a portal and the repository in content services together.
 */
@Service("contentRepositoryBusinessProcess")
public class ContentRepositoryBusinessProcessImpl implements ContentRepositoryBusinessProcess {

    /** The name of the catalog item that holds a portal's own repository. */
    static final String PORTAL_REPOSITORY = "portalRepository";

    private final ItemBusinessService<ContentRepository> contentRepositoryBusinessService;

    private final ContentBusinessService contentBusinessService;

    /**
     * Only the repository service is chosen by bean name. The content service is wired by type
     * alone.
     */
    @Autowired
    public ContentRepositoryBusinessProcessImpl(
            @Qualifier("contentRepositoryBusinessService")
            final ItemBusinessService<ContentRepository> pContentRepositoryBusinessService,
            final ContentBusinessService pContentBusinessService) {
        contentRepositoryBusinessService = pContentRepositoryBusinessService;
        contentBusinessService = pContentBusinessService;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void createRepository(final Portal portal) throws FoundationException {
        // One object serves both as the update request and as the new item. Title, description and
        // state are added to it only on the create path.
        final ContentRepository update = new ContentRepository();
        update.setName(PORTAL_REPOSITORY);
        // For a portal whose uuid is u1, the repository id property holds u1.
        update.setProperty(new PropertyDefinition(ContentRepository.REPOSITORY_ID_PROPERTY,
                new StringPropertyValue(portal.getUuid())));
        ContentRepository repository;
        try {
            // This lookup only checks that the item exists. Its result is discarded, and an
            // ItemNotFoundException sends control to the create branch.
            contentRepositoryBusinessService.getUntransformedItem(portal.getName(), PORTAL_REPOSITORY);
            repository = contentRepositoryBusinessService.updateItem(portal.getName(), PORTAL_REPOSITORY, update);
        } catch (ItemNotFoundException e) {
            // a new portal (a copy) gets the item in its catalog, named as a portal rename expects
            update.setProperty(new PropertyDefinition(ContentRepository.TITLE_PROPERTY,
                    new StringPropertyValue(portal.getName())));
            // For a portal named sales, the description becomes "Content of portal sales".
            update.setProperty(new PropertyDefinition(ContentRepository.DESCRIPTION_PROPERTY,
                    new StringPropertyValue("Content of portal " + portal.getName())));
            update.setState(State.ASSIGNED);
            // The item is created in the catalog of the portal's own name.
            repository = contentRepositoryBusinessService.createItem(portal.getName(), update);
        }
        // This runs on both paths. It receives the item returned by update or create, not the
        // request object.
        contentBusinessService.createRepository(repository);
    }

    @Override
    @Transactional(readOnly = true)
    public String getRepositoryId(final String portalName) throws ItemNotFoundException {
        // Throws ItemNotFoundException when the portal's catalog has no "portalRepository" item,
        // for example before createRepository has run for that portal.
        return contentRepositoryBusinessService.getUntransformedItem(portalName, PORTAL_REPOSITORY)
                .getRepositoryId();
    }
}
