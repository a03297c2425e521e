package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.extension.ItemHandler;
import com.galdalor.portal.foundation.business.service.extension.ItemStateHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.utils.ItemUtils;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.PortalFoundation;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SpecialPageType;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;
import com.galdalor.portal.foundation.security.Right;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Business service handling operations on {@link Portal} domain object.
 */
@Service("portalBusinessService")
public class PortalBusinessServiceImpl extends AbstractGenericBusinessService<Portal> implements PortalBusinessService {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PortalBusinessServiceImpl.class);

    private final PortalDao portalDao;
    private final FoundationAclService foundationAclService;
    private final DeletedPageItemDao deletedPageItemDao;

    @Autowired
    @Qualifier("linkBusinessService")
    private LinkBusinessService linkBusinessService;

    /**
     * Builds a new portal service by injecting required dependencies.
     * 
     * @param itemDao
     *            the item DAO {@link ItemDao}
     * @param pPortalFoundationDao
     *            the portal foundation DAO {@link PortalFoundationDao}
     * @param securityHelper
     *            the foundation security helper
     * @param pFoundationAclService
     *            the foundation ACL service
     * @param pPortalDao
     *            the portal DAO {@link PortalDao}
     * @param itemHelper
     *            the item helper
     * @param pDeletedPageItemDao
     *            {@link DeletedPageItemDao}
     */
    @Autowired
    public PortalBusinessServiceImpl(@Qualifier("itemDao") ItemDao<Item> itemDao,
        PortalFoundationDao pPortalFoundationDao, @Qualifier("securityHelper") SecurityHelper securityHelper,
        FoundationAclService pFoundationAclService, PortalDao pPortalDao,
        @Qualifier("itemHelper") ItemHelper itemHelper, DeletedPageItemDao pDeletedPageItemDao) {

        super(pPortalDao, itemDao, pPortalFoundationDao, securityHelper, itemHelper);
        this.portalDao = pPortalDao;
        this.foundationAclService = pFoundationAclService;
        this.deletedPageItemDao = pDeletedPageItemDao;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Portal createItem(String pContextItemName, Portal pItem) throws FoundationException {
        return createPortal(pItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Portal createPortal(final Portal pPortal) throws FoundationException {
        final ItemHandler<Portal> portalHandler = getItemHandler(pPortal);
        // The handler creates the portal under the "[BBHOST]" context before it is attached to the
        // foundation.
        portalHandler.create("[BBHOST]", pPortal);

        // Adding the portal to portal foundation
        final PortalFoundation foundation = super.getPortalFoundationDao().get();
        final ItemHandler<PortalFoundation> itemHandler = getItemHandler(foundation);
        // After addChild the parent name is cleared, so the stored portal has no parent item name
        // even though it sits under the foundation.
        itemHandler.addChild(foundation, pPortal);
        pPortal.setParentItemName(null);

        // Security is applied to the stored instance, not the argument, so any state set by the
        // store is what gets secured.
        final Portal storedPortal = this.portalDao.store(pPortal);

        // The foundation is passed so the new portal can be secured relative to it.
        securityHelper.secureItem(storedPortal, foundation);

        // Every portal holds the root link of its master pages, a menu header: the links to the
        // master pages of its catalog are made under it (imports, catalog packages, page replication).
        final Link masterPageRoot = new Link();
        masterPageRoot.setName(Link.MASTER_PAGE_ROOT_LINK);
        masterPageRoot.setContextItemName(storedPortal.getName());
        masterPageRoot.setParentItemName(storedPortal.getName());
        masterPageRoot.setProperty(new PropertyDefinition("itemType", new StringPropertyValue("menuHeader")));
        linkBusinessService.createItem(storedPortal.getName(), masterPageRoot);
        return storedPortal;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Portal getPortal(String pPortalName, boolean processChildren)
        throws ItemNotFoundException {

        Portal globalModElement = getUntransformedPortal(pPortalName);

        // Transformation happens inside the read-only transaction, so children can still be loaded
        // when processChildren is true.
        return super.getTransformer().transform(globalModElement, processChildren);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Portal getUntransformedPortal(String pPortalName)
        throws ItemNotFoundException {

        Portal globalModElement = this.portalDao.getByName(pPortalName);

        return globalModElement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deletePortal(String pPortalName) throws FoundationException {

        // getByName is expected to throw ItemNotFoundException for an unknown name, so portal is
        // used without a null check.
        final Portal portal = this.portalDao.getByName(pPortalName);
        ItemHandler<Portal> portalItemHandler = getItemHandler(portal);

        // In case of global model any portal will be deleted
        if (securityHelper.isUsingGlobalModel()) {
            // In the global model the shared portal itself is removed, followed by its security,
            // orphaned deleted-page references, context and ACL cache, in that order.
            LOGGER.debug("Hard delete item: {}//{}", pPortalName, portal.getName());
            portalItemHandler.hardDelete(portal);
            // Remove the security associated with the portal and containing
            // items
            securityHelper.deleteSecurityForPortal(portal);

            // remove any references to deleted pages
            deletedPageItemDao.removeAllOrphanedReferencesForPortal(pPortalName);

            // delete the context
            this.portalDao.deleteContext(portal);
            // delete the security
            securityHelper.deleteSecurity(portal);

            // when portal is deleted, ensure to clear the authorizations cache.
            this.foundationAclService.clearCache();

        } else {

            // In case of user model and the item is a user item, delete it
            // from the user model
            if (ItemStateHelper.isUserItem(portal)) {
                // A user's own item is removed outright from the user model.
                deleteFromUserModel(portal);
            }
            // Otherwise the current user's personalized item for this
            // portal is deleted
            else {

                final User user = this.securityHelper.getCurrentUser();
                final Portal userItem = this.portalDao.getForUser(portal, user);
                // A user with no personalized copy has nothing of their own to delete, so the
                // shared portal is left alone and the call fails.
                if (userItem == null) {
                    LOGGER.error(LogEvents.ERROR.USER_ATTEMPTING_TO_DELETE_PORTAL, new Object[]{portal.getName()});
                    throw new FoundationRuntimeException("There is no user personalized item to delete for "
                        + portal.getName());
                }
                // Only the user's personalized copy is deleted; the shared portal stays.
                deleteFromGlobalModel(userItem);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Portal> getPortals(Sorter pSorter, Filter pFilter)
        throws ItemNotFoundException {
        // Type filters on fields are rewritten to sub-type filters before the DAO query; a null or
        // empty filter is passed through unchanged.
        if (pFilter != null) {
            if (pFilter.getFieldFilterDefinitions() != null && pFilter.getFieldFilterDefinitions().size() > 0) {
                ConversionHelper.convertTypeFilterToSubTypeFilter(pFilter.getFieldFilterDefinitions());
            }
        }
        // get the portals
        List<Portal> globalModels = this.portalDao.get(null, pSorter, pFilter);
        // then transform them.
        List<Portal> presentationModel = new ArrayList<Portal>();
        for (Portal globalModElement : globalModels) {
            // Portals are transformed without children to keep listing cheap.
            presentationModel.add(super.getTransformer().transform(globalModElement, false));
        }

        return presentationModel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Portal updatePortal(String pOriginalPortalName, Portal pUpdatesPortal)
        throws FoundationException {
        // Exclude blacklisted names from processing
        if (ItemUtils.isNameInBlackList(pOriginalPortalName) || ItemUtils.isNameInBlackList(pUpdatesPortal.getName())
            || ItemUtils.isNameInBlackList(pUpdatesPortal.getTitle())) {
            // The original name, the new name and the title are all checked against reserved words
            // before any lookup.
            throw new FoundationDataException(
                "Portal name contains a reserved word. Please enter another name for the portal.");
        }

        // Get the current portal on which the update will be performed.
        final Portal existingPortal = this.portalDao.getByName(pOriginalPortalName);

        // Changing the context item name is not supported
        String newContextItemName = pUpdatesPortal.getContextItemName();

        // A null context item name means "unchanged"; any other differing value is rejected.
        if (newContextItemName != null && !newContextItemName.equals(existingPortal.getContextItemName())) {
            throw new IllegalStateException("update of contextItemName attribute is not supported");
        }

        boolean cascadeName = false;
        String newPortalName = pUpdatesPortal.getName();
        // A null new name also means "unchanged", so no cascade is triggered.
        if (newPortalName != null && !newPortalName.equals(existingPortal.getName())) {
            cascadeName = true;
        }

        // Configure the updated portal with entered update attributes and child
        // items.
        final Portal updatedPortal;

        // In a global model all portals will be updated no matter what
        if (securityHelper.isUsingGlobalModel()) {
            updatedPortal = doUpdatePortal(existingPortal, pUpdatesPortal);
        }

        // When not in global model, the user's copy of the item is updated
        else {
            // If it is a user item, just update it
            if (ItemStateHelper.isUserItem(existingPortal)) {

                // Rights are checked before the user's own item is changed, unlike the global
                // model branch.
                securityHelper.assertUserHasRightsToUpdateItem(existingPortal);
                updatedPortal = doUpdatePortal(existingPortal, pUpdatesPortal);
            } else {

                // not a global, not a userItem then it has to become a userITem
                // Check if a personalized item exists for this
                securityHelper.assertUserHasRightsToUpdateItem(existingPortal);

                // Without a personalized copy, the update becomes a new user item extending the
                // shared portal with the same context item name.
                final User user = this.securityHelper.getCurrentUser();
                final Portal userItem = this.portalDao.getForUser(existingPortal, user);
                if (userItem == null) {
                    // Set it
                    pUpdatesPortal.setExtendedItemName(existingPortal.getName());
                    pUpdatesPortal.setContextItemName(existingPortal.getContextItemName());
                    updatedPortal = doExtendPortal(pUpdatesPortal);
                } else {
                    updatedPortal = doUpdatePortal(userItem, pUpdatesPortal);
                }
            }
        }

        // update context item names cascading
        if (cascadeName) {
            // Runs after the update so items referencing the old portal name as context are
            // renamed to the new one.
            this.portalDao.cascadedUpdateContextItemName(newPortalName, pOriginalPortalName);
        }

        return updatedPortal;
    }

    /**
     * Extend the portal for this user.
     *
     * @param pPortal portal to extend
     * @return created portal
     * @throws FoundationException if anything fails
     */
    private Portal doExtendPortal(Portal pPortal)
        throws FoundationException {

        // An extended portal is created under "[BBHOST]", like a new portal, but secured without a
        // foundation parent.
        ItemHandler<Portal> portalHandler = getItemHandler(pPortal);
        // create the item (extended)
        portalHandler.create("[BBHOST]", pPortal);

        final Portal storedPortal = this.portalDao.store(pPortal);

        // secure the user item.
        securityHelper.secureItem(storedPortal);
        return storedPortal;

    }

    /**
     * Updates data in the existing portal
     *
     * @param existingPortal existing portal
     * @param pPortal        changed portal
     * @return updated portal
     * @throws FoundationException if anything fails
     */
    private Portal doUpdatePortal(Portal existingPortal, Portal pPortal)
        throws FoundationException {

        final ItemHandler<Portal> itemHandler = getItemHandler(existingPortal);
        final Portal updatedPortal = itemHandler.update(existingPortal, pPortal);
        // Security is refreshed on the result of the handler, since update may return a different
        // instance than the existing portal.
        securityHelper.secureUpdatedItem(updatedPortal);
        return updatedPortal;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updatePortals(List<Portal> pPortals)
        throws FoundationException {
        // Each portal is looked up by its own current name, so these calls never trigger a rename
        // cascade; all run in one transaction and any failure rolls back the whole list.
        for (Portal portal : pPortals) {
            updatePortal(portal.getName(), portal);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Right<? extends Sid>> getRightsForItem(String portalName) throws ItemNotFoundException {
        final Portal portal = this.portalDao.getByName(portalName);
      return securityHelper.getRightsForItem(portal);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForPortal(String portalName, List<Right<? extends Sid>> rights) throws ItemNotFoundException {
        // Rights are validated before the portal is loaded or touched.
        validateRights("[BBHOST]", portalName, rights);
        final Portal portal = this.portalDao.getByName(portalName);
        ItemHandler<Item> itemHandler =  getItemHandler(portal);
        // The last-modified stamp is updated even though only rights change.
        itemHandler.updateLastModified(portal);
        securityHelper.updateRights(portal, rights);

    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public String getSpecialPageUri(String portalName, SpecialPageType specialPageType) throws ItemNotFoundException {
        // The special page type's enum name is used as the property key.
        PropertyDefinition specialPageProperty = portalDao.getPropertyDefinition(portalName, specialPageType.name());
        String specialPageUri = null;

        // Returns null when the property or its value is missing.
        if (specialPageProperty != null && specialPageProperty.getValue() != null) {
            specialPageUri = (String) specialPageProperty.getValue().getValue();
        }

        return specialPageUri;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected Class getGenericClass() {
        return Portal.class;
    }

    @Override
    protected ItemDao<Portal> getDaoInstance() {
        return (ItemDao) portalDao;
    }

}
