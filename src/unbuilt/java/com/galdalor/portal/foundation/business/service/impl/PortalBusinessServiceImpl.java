/*
 * Creates, reads, updates and deletes portals and manages their access rights. Persistence goes
 * through PortalDao, and lifecycle steps go through ItemHandler instances taken from the generic
 * base class. Writes branch on securityHelper.isUsingGlobalModel(): in the global model the shared
 * portal is changed directly, otherwise changes land on a per-user personalized copy that extends
 * the shared portal. Reads return entities passed through the base class transformer. Each public
 * write runs in a required transaction that rolls back on any Exception, so steps such as
 * store-then-secure commit or fail together.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.ItemHelper;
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
import com.galdalor.portal.foundation.domain.model.Filter;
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
 * Basic Portal Business service, exposes business logic related to Portals.
 */
@Service("portalBusinessService")
public
class PortalBusinessServiceImpl
		extends AbstractGenericBusinessService<Portal>
		implements PortalBusinessService {

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PortalBusinessServiceImpl.class);

	/**
	 * The Portal Data Access Object used for persistence of the Portal information.
	 */
	private final PortalDao portalDao;

	/**
	 * ACL service whose cache is cleared once a portal's security has been hard deleted.
	 */
	private final FoundationAclService foundationAclService;

	/**
	 * Used only during hard delete, to drop orphaned deleted-page references that belong to the
	 * portal.
	 */
	private final DeletedPageItemDao deletedPageItemDao;

	@Autowired
	public PortalBusinessServiceImpl(@Qualifier("itemDao") ItemDao<Item> itemDao,
									 PortalFoundationDao pPortalFoundationDao,
									 @Qualifier("securityHelper") SecurityHelper pSecurityHelper,
									 FoundationAclService pFoundationAclService,
									 PortalDao pPortalDao,
									 @Qualifier("itemHelper") ItemHelper itemHelper,
									 DeletedPageItemDao pDeletedPageItemDao) {

		// The same portalDao serves as the base class's generic DAO and is also kept here for
		// portal-specific queries.
		super(pPortalDao, itemDao, pPortalFoundationDao, pSecurityHelper, itemHelper);

		this.portalDao = pPortalDao;
		this.foundationAclService = pFoundationAclService;
		this.deletedPageItemDao = pDeletedPageItemDao;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Portal createItem(String pContextItemName, Portal pItem) throws FoundationException {
		// The context item name is ignored, because portals are always created directly under the
		// portal foundation.
		return createPortal(pItem);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Portal createPortal(Portal pPortal) throws FoundationException {
		ItemHandler<Portal> portalHandler = this.getItemHandler(pPortal);
		// Runs the handler's create step with the same fixed context name this class uses for
		// every portal operation.
		portalHandler.create("[BBHOST]", pPortal);

		// The foundation is fetched with a no-argument get(), so every new portal is attached to
		// that single foundation.
		PortalFoundation foundation = super.getPortalFoundationDao().get();

		// Link item
		ItemHandler<PortalFoundation> itemHandler = this.getItemHandler(foundation);
		// After the portal is linked as a child of the foundation, its parent item name is
		// cleared, so the stored portal carries no parent name.
		itemHandler.addChild(foundation, pPortal);
		pPortal.setParentItemName(null);

		// Persist
		Portal storedPortal = this.portalDao.store(pPortal);

		// Secure
		this.securityHelper.secureItem(storedPortal, foundation);

		// The store happens before securing, so the item is secured against the foundation after
		// it has been persisted.
		return storedPortal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public Portal getPortal(String pPortalName, boolean processChildren) throws ItemNotFoundException {
		// The raw entity is loaded first, and the transformer then builds the returned view,
		// including children only when processChildren is true.
		final Portal globalModElement = this.getUntransformedPortal(pPortalName);

		return super.getTransformer().transform(globalModElement, processChildren);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public Portal getUntransformedPortal(String pPortalName) throws ItemNotFoundException {
		// Returns the DAO entity with no transformation, for callers that need the persisted form.
		return this.portalDao.getByName(pPortalName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void deletePortal(String pPortalName) throws FoundationException {
		// getByName is declared to throw ItemNotFoundException, so an unknown name stops the
		// delete before any branch runs.
		Portal portal = this.portalDao.getByName(pPortalName);

		ItemHandler<Portal> portalItemHandler = this.getItemHandler(portal);

		// Global model: the portal is hard deleted, followed by its portal security, orphaned
		// deleted-page references, its context and its own security, in that order.
		if (this.securityHelper.isUsingGlobalModel()) {
			// WB portal, hard delete
			LOGGER.debug("Hard delete item: {}//{}", pPortalName, portal.getName());
			portalItemHandler.hardDelete(portal);

			this.securityHelper.deleteSecurityForPortal(portal);

			// Orphans are looked up by the requested name rather than by the loaded portal's name.
			deletedPageItemDao.removeAllOrphanedReferencesForPortal(pPortalName);

			this.portalDao.deleteContext(portal);

			this.securityHelper.deleteSecurity(portal);

			// The ACL cache is cleared last, so entries for the removed security records are not
			// served afterwards.
			foundationAclService.clearCache();
		} else {
			// Outside the global model, a user's own portal is deleted from the user model, and
			// for a shared portal only the current user's personalized copy is removed.
			if (ItemStateHelper.isUserItem(portal)) {
				// BB user portal item
				deleteFromUserModel(portal);
			} else {
				// BB portal, remove item for user
				User user = this.securityHelper.getCurrentUser();
				Portal userItem = this.portalDao.getForUser(portal, user);
				// A user with no personalized copy of a shared portal has nothing to delete. The
				// error is logged and a runtime exception rolls back the transaction.
				if (userItem == null) {
					LOGGER.error(LogEvents.ERROR.USER_ATTEMPTING_TO_DELETE_PORTAL, portal.getName());
					throw new FoundationRuntimeException("There is no user personalized item to delete for " +
																 portal.getName());
				}

				deleteFromGlobalModel(userItem);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public List<Portal> getPortals(Sorter pSorter, Filter pFilter) throws ItemNotFoundException {

		if (pFilter != null && pFilter.getFieldFilterDefinitions() != null &&
				pFilter.getFieldFilterDefinitions().size() > 0) {
			ConversionHelper.convertTypeFilterToSubTypeFilter(pFilter.getFieldFilterDefinitions());
		}

		List<Portal> globalModels = this.portalDao.get(null, pSorter, pFilter);
		List<Portal> presentationModel = new ArrayList<Portal>();


		for (Portal globalModElement : globalModels) {
			presentationModel.add(super.getTransformer().transform(globalModElement, false));
		}

		return presentationModel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Portal updatePortal(String pOriginalPortalName, Portal pUpdatesPortal) throws FoundationException {
		// Reserved words are rejected in the original name, the new name and the title before any
		// lookup takes place.
		if (ItemUtils.isNameInBlackList(pOriginalPortalName) ||
				ItemUtils.isNameInBlackList(pUpdatesPortal.getName()) ||
				ItemUtils.isNameInBlackList(pUpdatesPortal.getTitle())) {
			throw new FoundationDataException(
					"Portal name contains a reserved word. Please enter another name for the portal.");
		}

		Portal existingPortal = this.portalDao.getByName(pOriginalPortalName);
		// Custom validation
		String newContextItemName = pUpdatesPortal.getContextItemName();
		// A null contextItemName means it stays unchanged. Any different non-null value is
		// rejected.
		if (newContextItemName != null && !newContextItemName.equals(existingPortal.getContextItemName())) {
			throw new IllegalStateException("update of contextItemName attribute is not supported");
		}
		boolean cascadeName = false;

		String newPortalName = pUpdatesPortal.getName();
		// Rename detection: original "a" with update name "b" sets cascadeName, while an update
		// name of null or "a" leaves it false.
		if (newPortalName != null && !newPortalName.equals(existingPortal.getName())) {
			cascadeName = true;
		}

		Portal updatedPortal;

		// Three paths: the global model updates the shared portal, a user-owned portal is updated
		// after a rights check, and a shared portal is updated through the user's personalized
		// copy.
		if (this.securityHelper.isUsingGlobalModel()) {
			//we are using the global model, this will update the WB model

			updatedPortal = doUpdatePortal(existingPortal, pUpdatesPortal);
		} else if (ItemStateHelper.isUserItem(existingPortal)) {
			//we are using a user portal. the user must have BB_UPDATE_ITEM (BB) rights on the original
			//portal (ie. the the current portal's extension)
			this.securityHelper.assertUserHasRightsToUpdateItem(existingPortal);

			updatedPortal = doUpdatePortal(existingPortal, pUpdatesPortal);
		} else {
			this.securityHelper.assertUserHasRightsToUpdateItem(existingPortal);

			User user = this.securityHelper.getCurrentUser();
			Portal userItem = this.portalDao.getForUser(existingPortal, user);

			// On a user's first update there is no copy yet. A new portal is created that extends
			// the existing one by name and keeps its context item name.
			if (userItem == null) {
				pUpdatesPortal.setExtendedItemName(existingPortal.getName());
				pUpdatesPortal.setContextItemName(existingPortal.getContextItemName());
				updatedPortal = doExtendPortal(pUpdatesPortal);
			} else {

				updatedPortal = doUpdatePortal(userItem, pUpdatesPortal);
			}
		}

		if (cascadeName) {
			// The cascade runs after the update succeeds and passes the new name first, then the
			// original name, within the same transaction.
			this.portalDao.cascadedUpdateContextItemName(newPortalName, pOriginalPortalName);
		}

		return updatedPortal;
	}

	/**
	 * Creates and stores a personalized portal, then secures it without a parent item, unlike
	 * createPortal, which secures against the foundation.
	 */
	private Portal doExtendPortal(Portal pPortal) throws FoundationException {
		ItemHandler<Portal> portalHandler = this.getItemHandler(pPortal);
		portalHandler.create("[BBHOST]", pPortal);

		Portal storedPortal = this.portalDao.store(pPortal);

		securityHelper.secureItem(storedPortal);

		return storedPortal;
	}

	/**
	 * The handler is chosen from the existing portal, and the merged result is secured again after
	 * the update.
	 */
	private Portal doUpdatePortal(Portal existingPortal, Portal pPortal) throws FoundationException {
		ItemHandler<Portal> itemHandler = this.getItemHandler(existingPortal);

		Portal updatedPortal = itemHandler.update(existingPortal, pPortal);

		securityHelper.secureUpdatedItem(updatedPortal);

		return updatedPortal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void updatePortals(List<Portal> pPortals) throws FoundationException {
		// Each portal's own name is used as its original name, so no rename cascade is triggered
		// here. All updates share one transaction, and the first failure rolls back the whole
		// batch.
		for (Portal portal : pPortals) {
			updatePortal(portal.getName(), portal);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public List<Right<? extends Sid>> getRightsForItem(String portalName) throws ItemNotFoundException {
		Portal portal = this.portalDao.getByName(portalName);
		return this.securityHelper.getRightsForItem(portal);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void updateRightsForPortal(String portalName, List<Right<? extends Sid>> rights)
			throws ItemNotFoundException {

		// Rights are validated before the portal is loaded, so invalid rights fail before anything
		// is modified.
		validateRights("[BBHOST]", portalName, rights);

		Portal portal = this.portalDao.getByName(portalName);

		ItemHandler<Item> itemHandler = this.getItemHandler(portal);
		// The last-modified time is updated before the rights are replaced, so a rights change
		// also counts as a change to the portal.
		itemHandler.updateLastModified(portal);

		this.securityHelper.updateRights(portal, rights);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public String getSpecialPageUri(String portalName, SpecialPageType specialPageType) throws ItemNotFoundException {
		// The special page is stored as a portal property named after the enum constant. When the
		// property or its value is missing, the result is null.
		PropertyDefinition specialPageProperty = this.portalDao.getPropertyDefinition(
				portalName, specialPageType.name());
		String specialPageUri = null;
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
		// The base class uses this to identify the concrete item type it manages.
		return Portal.class;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ItemDao<Portal> getDaoInstance() {
		// Supplies the portal DAO to the generic operations in the base class.
		return this.portalDao;
	}
}
