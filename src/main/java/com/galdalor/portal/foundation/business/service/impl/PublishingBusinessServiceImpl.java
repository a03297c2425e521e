/*
 * Collects the items that a publish, unpublish or republish request touches, and moves those items
 * through locking, approval and unlocking. createPublicationSet loads the requested root item and
 * lets the inner PublicationSetBuilder visitor walk it. Pages and non-link containers pull in
 * their children depth first, links may pull in their target and a root-link parent, and a portal
 * republishes every published page and link. Each collected item gets its next publish action
 * stamped on it and an ItemRef keyed by name. Pages add their published extensions as affected
 * items, and generated content references are gathered alongside. approve later reads the stamped
 * action to choose each item's publication status.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.PublishingBusinessService;
import com.galdalor.portal.foundation.business.service.resolvers.DocumentResolver;
import com.galdalor.portal.foundation.business.service.resolvers.RepositoryResolver;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.DefaultedVisitorAdapter;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PublicationStatus;
import com.galdalor.portal.foundation.domain.conceptual.PublishState;
import com.galdalor.portal.foundation.domain.conceptual.Visitable;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.publishing.DeletedPageItem;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublicationSet;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.ResolvingStrategy;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("publishingBusinessService")
public class PublishingBusinessServiceImpl implements PublishingBusinessService {

	/**
	 * Path prefix that marks content as generated when the repository reference does not start
	 * with "@"; only such content becomes a ContentItemRef.
	 */
	public static final String GENERATED_CONTENT = "/Generated content";

	@Autowired
	private ItemDao itemDao;

	@Autowired
	private PortalDao portalDao;

	@Autowired
	@Qualifier("itemHelper")
	private ItemHelper itemHelper;

	@Autowired
	private DeletedPageItemDao deletedPageItemDao;

	@Autowired
	private GlobalModelCacheManager globalModelCacheManager;

	@Autowired
	private DocumentResolver documentResolver;

	@Autowired
	private RepositoryResolver repositoryResolver;

	private static final StrictLogger LOGGER = LoggerFactory.PS
			.logger(PublishingBusinessServiceImpl.class);

	/***
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public PublicationSet createPublicationSet(SourceItemRef pItemRef)
			throws ItemNotFoundException {
		// Because of rollbackFor = Exception.class, the checked ItemNotFoundException thrown by
		// the builder also rolls the transaction back, not only unchecked exceptions.
		LOGGER.debug("createPublicationSet({}/{})",
				pItemRef.getContextItemName(), pItemRef.getItemName());
		// A fresh builder is made for each call, since its maps and recorded exception build up
		// state during one walk.
		PublicationSetBuilder publicationSetBuilder = new PublicationSetBuilder(
				pItemRef);
		return publicationSetBuilder.buildPublicationSet();
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void lockForPublishing(ItemRefs itemRefs)
			throws ItemNotFoundException, ItemLockedException {
		for (ItemRef itemRef : itemRefs) {
			// A missing ref throws ItemNotFoundException, which ends the loop and rolls back the
			// transaction that holds the locks already added.
			Item item = itemDao.getByContextItemNameItemName(
					itemRef.getContextItemName(), itemRef.getItemName());
            // A root link can still be in the set, because inspectLinkAndAddParentIfNavigationRoot
            // adds it, so this check matters for PUBLISH sets.
            if (item instanceof Link && ((Link) item).isRootLink()) {
                // we dont need to lock root link
                continue;
            }
            item.addLock();
		}
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void approve(ItemRefs itemRefs, String user)
			throws ItemNotFoundException {
		// Taken once before the loop so that every item approved in one call carries the same
		// publication timestamp.
		Date lastPublicationTimestamp = new Date();
		for (ItemRef itemRef : itemRefs) {
			Item item = itemDao.getByContextItemNameItemName(
					itemRef.getContextItemName(), itemRef.getItemName());

			// The action stamped by the builder decides the status: PUBLISH gives PUBLISHED,
			// UNPUBLISH gives UNPUBLISHED, and any other action leaves the status as it is, while
			// the lock and timestamp are still updated.
			if (item.getNextPublishAction() == PublishActionType.PUBLISH) {
				item.setPublicationStatus(PublicationStatus.PUBLISHED);
			} else if (item.getNextPublishAction() == PublishActionType.UNPUBLISH) {
				item.setPublicationStatus(PublicationStatus.UNPUBLISHED);
			}
			item.removeLock();
			// After this, createItemRef sees modifiedAfterLastPublish as false until the item is
			// modified again, because the check uses a strict after.
			item.setLastPublicationTimestamp(lastPublicationTimestamp);

			if (item instanceof Page) {
				// Once a page is approved, its DeletedPageItem records are purged whatever the
				// action was.
				removeDeletedPageItems((Page) item);
			}
		}
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void reject(ItemRefs itemRefs, String user, String rejectMessage)
			throws ItemNotFoundException {
		// Rejection only lifts the locks; publication status, timestamps and stamped actions stay
		// as they were.
		unlockInternal(itemRefs);
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void unlock(ItemRefs itemRefs) throws ItemNotFoundException {
		unlockInternal(itemRefs);
	}

	/**
	 * Shared by reject and unlock. A missing ref throws ItemNotFoundException part way through,
	 * after earlier items in this transaction were already unlocked.
	 */
	private void unlockInternal(ItemRefs itemRefs) throws ItemNotFoundException {
		for (ItemRef itemRef : itemRefs) {
			Item item = itemDao.getByContextItemNameItemName(
					itemRef.getContextItemName(), itemRef.getItemName());
			item.removeLock();
		}
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void unlockPortal(String portalName) throws ItemNotFoundException {
		// Looks the portal up under the context "[BBHOST]" before unlocking. The result is not
		// kept, so the lookup matters only for the ItemNotFoundException it can raise.
		itemDao.getByContextItemNameItemName("[BBHOST]", portalName);
		portalDao.unlockPortal(portalName);
		// Invalidates the portal's caches after the DAO unlock, so that cached models do not
		// outlive the change.
		globalModelCacheManager.invalidateCachesForPortal(portalName);
	}

	/**
	 * Deletes each DeletedPageItem listed for the page one at a time; an empty list does nothing.
	 */
	private void removeDeletedPageItems(Page pPage) {
		List<DeletedPageItem> deletedPageItems = deletedPageItemDao
				.getList(pPage);
		for (DeletedPageItem deletedPageItem : deletedPageItems) {
			deletedPageItemDao.delete(deletedPageItem);
		}
	}

	/**
	 * Builds the ref for an item being published. Unlike createAffectedItemRef, it recomputes the
	 * publish state over the whole subtree, which also stores a state on every descendant.
	 */
	private ItemRef createItemRef(Item item) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Create ItemRef for Item {} ({} - {})",
					new Object[] { item.getUuid(), item.getItemType(),
							item.getClass() });
		}

		Date modifiedDate = item.getLastModifiedTimestamp();
		Date lastPublicationDate = item.getLastPublicationTimestamp();
		// True when the item was never published or was changed strictly after its last
		// publication. For example, modified on the 5th and published on the 3rd gives true, while
		// equal timestamps give false.
		boolean modifiedAfterLastPublish = lastPublicationDate == null
				|| modifiedDate.after(lastPublicationDate);

		String itemType = getItemType(item);
		ItemRef itemRef = new ItemRef(item.getContextItemName(),
				item.getName(), itemType, modifiedAfterLastPublish);
		itemRef.setItem(item);
		itemRef.setPublishActionType(item.getNextPublishAction());
		itemRef.setLastModifiedTimestamp(modifiedDate);
		itemRef.setPublishState(recursivelyDeterminePublishState(item));

		// If titles are available, use them as well
		if (item.getProperty("title") != null) {
			String itemTitle = (String) item.getProperty("title").getValue();
			LOGGER.debug("Adding title '{}'", itemTitle);
			itemRef.setItemTitle(itemTitle);
		}

		return itemRef;
	}

	/**
	 * Builds a ref for a published extension of a page; it reuses the publish state already stored
	 * on the item instead of walking its children.
	 */
	private ItemRef createAffectedItemRef(Item item) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Create Affected ItemRef for Item {} ({} - {})",
					new Object[] { item.getUuid(), item.getItemType(),
							item.getClass() });
		}

		Date modifiedDate = item.getLastModifiedTimestamp();
		Date lastPublicationDate = item.getLastPublicationTimestamp();
		boolean modifiedAfterLastPublish = lastPublicationDate == null
				|| modifiedDate.after(lastPublicationDate);

		String itemType = getItemType(item);
		ItemRef itemRef = new ItemRef(item.getContextItemName(),
				item.getName(), itemType, modifiedAfterLastPublish);
		itemRef.setItem(item);
		itemRef.setPublishActionType(item.getNextPublishAction());
		itemRef.setLastModifiedTimestamp(modifiedDate);
		itemRef.setPublishState(item.getPublishState());

		// If titles are available, use them as well
		if (item.getProperty("title") != null) {
			String itemTitle = (String) item.getProperty("title").getValue();
			LOGGER.debug("Adding title '{}'", itemTitle);
			itemRef.setItemTitle(itemTitle);
		}

		return itemRef;
	}


	@Override
	public boolean exists(final String contextItemName, final String itemName) {
		return itemDao.exists(contextItemName, itemName);
	}

	@Override
	public String getItemType(Item item) {
		// Returns the simple name of the runtime class, so a subclass instance yields the
		// subclass's own name.
		return item.getClass().getSimpleName();
	}

	/**
	 * Computes the state with this precedence: a NOT_PUBLISHED or UNPUBLISHED status wins; then
	 * the item's own modification after its last publication gives HAS_MODIFICATIONS; then any
	 * child in NOT_PUBLISHED, HAS_MODIFICATIONS or HAS_MODIFIED_ITEMS gives HAS_MODIFIED_ITEMS;
	 * finally a PUBLISHED status gives PUBLISHED. For example, a published page unchanged since
	 * publishing that has one never-published child yields HAS_MODIFIED_ITEMS.
	 */
	private PublishState recursivelyDeterminePublishState(Item item) {
		PublishState publishState = null;

		if (item.getPublicationStatus() == PublicationStatus.NOT_PUBLISHED) {
			publishState = PublishState.NOT_PUBLISHED;
		} else if (item.getPublicationStatus() == PublicationStatus.UNPUBLISHED) {
			publishState = PublishState.UNPUBLISHED;
		} else if (item.getLastPublicationTimestamp() != null
				&& item.getLastModifiedTimestamp().after(
						item.getLastPublicationTimestamp())) {
			publishState = PublishState.HAS_MODIFICATIONS;
		}

		// Children are walked even when the state is already known, because each child's own state
		// must be computed and stored. A link whose parent name equals its context name is treated
		// as a leaf.
		if (
		// Only get children for item if it is a BaseContainer...
		item instanceof BaseContainer
				// ...but not if it is a link placed directly under its context.
				&& (!(item instanceof Link) || !item.getParentItemName().equals(
						item.getContextItemName()))) {
			List<? extends Item> children = itemDao.getChildrenForGlobalModel(
					item.getName(), item.getContextItemName());

			for (Item child : children) {
				// Determine PublishState of all children, including their
				// children.
				PublishState childPS = recursivelyDeterminePublishState(child);

				// The first qualifying child sets the state. Later children cannot override it,
				// and no child changes a result already set from the item's own status.
				if (publishState == null
						&& (childPS == PublishState.NOT_PUBLISHED
								|| childPS == PublishState.HAS_MODIFICATIONS || childPS == PublishState.HAS_MODIFIED_ITEMS)) {
					publishState = PublishState.HAS_MODIFIED_ITEMS;
				}
			}
		}

		if (publishState == null
				&& item.getPublicationStatus() == PublicationStatus.PUBLISHED) {
			publishState = PublishState.PUBLISHED;
		}

		// Reached only when the status is none of NOT_PUBLISHED, UNPUBLISHED or PUBLISHED, and
		// neither the item nor its children show modifications.
		if (publishState == null) {
			throw new IllegalStateException(
					"Item publish state could not be determined! Item name: "
							+ item.getName());
		}
		item.setPublishState(publishState);
		return publishState;
	}

	/**
	 * Visitor that builds up one publication set. It is single-use, because its collections are
	 * never cleared and buildPublicationSet returns whatever they hold.
	 */
	public class PublicationSetBuilder extends DefaultedVisitorAdapter {

		private SourceItemRef sourceItemRef;

		/**
		 * Keyed by item name, so an item reached twice, or two items that share a name, leave only
		 * the last ItemRef put.
		 */
		private Map<String, ItemRef> itemsToPublishMap = new HashMap<String, ItemRef>();

		/**
		 * Holds the published extensions of collected pages, keyed by name like itemsToPublishMap;
		 * an item may appear in both maps.
		 */
		private Map<String, ItemRef> affectedItemsMap = new HashMap<String, ItemRef>();

		/**
		 * A list rather than a map, so the same content reference reached from several items is
		 * added once for each item.
		 */
		private List<ContentItemRef> contentItemRefs = new ArrayList<ContentItemRef>();

		/**
		 * The visit methods declare no checked exceptions, so a lookup failure is kept here and
		 * rethrown by buildPublicationSet after the walk.
		 */
		private ItemNotFoundException exceptionCaught;

		public PublicationSetBuilder(SourceItemRef sourceItemRef) {
			this.sourceItemRef = sourceItemRef;
		}

		@Override
		public void visitPortal(Portal portal) {
			// A portal accepts only REPUBLISH_ALL. Each published page or link it holds is
			// collected with PUBLISH, so approve keeps them PUBLISHED and refreshes their
			// timestamps.
			if (PublishActionType.REPUBLISH_ALL.equals(sourceItemRef.getPublishActionType())) {
				ItemList<Item> items = itemDao.get(portal.getName(), null, null);
				for (Item item : items) {
					// Other item types and unpublished items are skipped here, but populateMaps
					// still recurses into all children of a collected container, including
					// unpublished ones.
					if (!(item instanceof Page) && !(item instanceof Link)) {
						continue;
					}
					if (!PublicationStatus.PUBLISHED.equals(item
							.getPublicationStatus())) {
						continue;
					}
					try {
						populateMaps(PublishActionType.PUBLISH, item);
					} catch (ItemNotFoundException e) {
						// Stops the loop at the first failure; the items collected before it stay
						// in the maps, but buildPublicationSet throws anyway.
						exceptionCaught = e;
						return;
					}
				}
			} else {
				LOGGER.warn(
						LogEvents.WARN.PUBLISHING_OF_ILLEGAL_TYPE_ATTEMPTED,
						portal.getClass().getSimpleName());
				throw new FoundationIllegalArgumentException(
						"Publication type for Portal can only be REPUBLISH_ALL");
			}
		}

		/**
		 * A container that dispatches here, rather than to a more specific visit method,
		 * contributes nothing to the set.
		 */
		@Override
		public void visitBaseContainer(BaseContainer baseContainer) {
		}

		@Override
		public void visitLink(Link link) {
			LOGGER.debug("item to add is a link");

			// Runs before the try, so the root-link parent is added even if collecting the link
			// itself fails later.
			inspectLinkAndAddParentIfNavigationRoot(link);

			try {
				// The target is collected before the link itself, with the same action as the
				// request.
				if (shouldAddLinkedItem(link)) {
					Item linkReferencedItem = itemDao.getByUUID(link.getItemRef());
					populateMaps(sourceItemRef.getPublishActionType(),
							linkReferencedItem);
				}
				populateMaps(sourceItemRef.getPublishActionType(), link);
			} catch (ItemNotFoundException e) {
				exceptionCaught = e;
			}
		}

		@Override
		public void visitPage(Page page) {
			try {
				populateMaps(sourceItemRef.getPublishActionType(), page);
			} catch (ItemNotFoundException e) {
				exceptionCaught = e;
			}
		}

		@Override
		public void visitItem(Item item) {
		}

		/**
		 * Any visitable type without its own handling is refused, which aborts the whole build.
		 */
		@Override
		protected void visitDefault(Visitable item) {
			String simpleName = item.getClass().getSimpleName();
			LOGGER.warn(
					LogEvents.WARN.PUBLISHING_OF_ILLEGAL_TYPE_ATTEMPTED,
					simpleName);
			throw new FoundationIllegalArgumentException("Item type " + simpleName
					+ " is not allowed to be published");
		}

		/**
		 * Collects an item in post-order. For pages and other non-link containers, every child at
		 * any depth is collected first with the same action, and then the item itself. Links are
		 * never descended into here.
		 */
		private void populateMaps(PublishActionType pPublishActionType,
				Item item) throws ItemNotFoundException {
			if (item == null) {
				throw new IllegalArgumentException("Item can not be null!");
			}

			if (item instanceof BaseContainer && !(item instanceof Link)) {
				List<? extends Item> children = itemDao
						.getChildrenForGlobalModel(item.getName(),
								item.getContextItemName());
				for (Item child : children) {
					populateMaps(pPublishActionType, child);
				}
			}

			if (item instanceof Page) {
				handleAffectedItemsForItem(item);
			}

			// The action is stamped on the item itself, and approve later reads it back to choose
			// the publication status.
			item.setNextPublishAction(pPublishActionType);
			// createItemRef runs after the children are stamped, and its recursive publish-state
			// walk fetches the children again from itemDao.
			ItemRef itemRef = createItemRef(item);
			itemsToPublishMap.put(item.getName(), itemRef);
			handleContentItemRefsForItem(item);
		}

		/**
		 * Only extensions whose status is PUBLISHED become affected refs; a null list from the DAO
		 * is treated like an empty one.
		 */
		private void handleAffectedItemsForItem(Item item) {
			LOGGER.debug("handleAffectedItemsForItem({} ({}))",
					item.getUuid(), item.getItemType());
			List<Item> extensions = itemDao.getExtensions(item);
			if (extensions != null) {
				for (Item extension : extensions) {
					if (PublicationStatus.PUBLISHED.equals(extension.getPublicationStatus())) {
						ItemRef itemRef = createAffectedItemRef(extension);
						affectedItemsMap.put(extension.getName(), itemRef);
					}
				}
			}
			LOGGER.debug("handleAffectedItemsForItem finished({} ({}))",
					item.getUuid(), item.getItemType());
		}

		private void handleContentItemRefsForItem(Item pItem)
				throws ItemNotFoundException {

			Collection<String> contentItemReferences = itemHelper
					.getContentItemReferences(pItem);

			for (String contentItemReference : contentItemReferences) {
				String repositoryReference = StringUtils.substringBetween(contentItemReference, ":");

				ContentItem contentItem = documentResolver.resolveContentItem(pItem
						.getContextItemName(), contentItemReference);

				ContentRepository repository = null;
				if (repositoryReference.startsWith("@")) {
					repository = repositoryResolver.getRepository(pItem.getContextItemName(), contentItemReference);

					if (contentItem.get("cmis:path").startsWith(repository.getGeneratedContentDir())) {
						contentItemRefs.add(initContentItemRef(repository, contentItemReference));
					}
				} else {
					if (contentItem.get("cmis:path").startsWith(GENERATED_CONTENT)) {
						repository = repositoryResolver.getRepositoryById("[BBHOST]", repositoryReference);
						if (contentItem.get("cmis:path").startsWith(GENERATED_CONTENT)) {
							contentItemRefs.add(initContentItemRef(repository, contentItemReference));
						}
					}
				}
			}
		}

		private ContentItemRef initContentItemRef(ContentRepository repository,
				String contentItemReference) {
			ContentItemRef contentItemRef = new ContentItemRef();
			contentItemRef.setContextItemName(repository.getRepositoryId());
			contentItemRef.setItemName(StringUtils.substringAfterLast(contentItemReference, ":"));
			return contentItemRef;
		}

		/**
		 * A link that has a target pulls that target in for PUBLISH always, for UNPUBLISH only
		 * under ResolvingStrategy.WITH_LINKED_ITEMS, and never for any other action.
		 */
		private boolean shouldAddLinkedItem(Link rootLink) {
			return rootLink.getItemRef() != null
				&& (sourceItemRef.getPublishActionType() == PublishActionType.PUBLISH
					|| (sourceItemRef.getPublishActionType() == PublishActionType.UNPUBLISH
						&& sourceItemRef.getResolvingStrategy() == ResolvingStrategy.WITH_LINKED_ITEMS));
		}

		/**
		 * For PUBLISH only, a parent that is a root link is added to the set without recursing
		 * into it. A missing parent is logged at debug level and otherwise ignored.
		 */
		private void inspectLinkAndAddParentIfNavigationRoot(Link link) {
			PublishActionType publishActionType = sourceItemRef
					.getPublishActionType();
			if (publishActionType == PublishActionType.PUBLISH) {

				try {
					Item parentItem = itemDao.getByContextItemNameItemName(
							link.getContextItemName(),
							link.getParentItemName());
					if (parentItem != null
							&& parentItem.getItemType() == ItemType.LINK
							&& ((Link) parentItem).isRootLink()) {
						parentItem.setNextPublishAction(publishActionType);
						ItemRef parentItemRef = createItemRef(parentItem);
						itemsToPublishMap.put(parentItem.getName(),
								parentItemRef);
					}
				} catch (ItemNotFoundException e) {
					LOGGER.debug("inspectLinkAndAddParentIfNavigationRoot parent {}-{} was not found", link.getContextItemName(), link.getParentItemName());
				}

			}
		}

		/**
		 * Runs the whole walk and should be called once per builder. The root item dispatches to a
		 * visit method, any recorded lookup failure is rethrown, and the three collections become
		 * the publication set in the maps' iteration order.
		 */
		public PublicationSet buildPublicationSet()
				throws ItemNotFoundException {
			Item rootItem = itemDao.getByContextItemNameItemName(
					sourceItemRef.getContextItemName(),
					sourceItemRef.getItemName());

			rootItem.visit(this);

			if (exceptionCaught != null) {
				throw exceptionCaught;
			}

			ItemRefs itemRefs = new ItemRefs(itemsToPublishMap.values());

			ItemRefs affectedItemRefs = new ItemRefs(affectedItemsMap.values());

			PublicationSet publicationSet = new PublicationSet();
			publicationSet.setItemRefs(itemRefs);
			publicationSet.setAffectedItemRefs(affectedItemRefs);
			publicationSet.setContentItemRefs(contentItemRefs);

			return publicationSet;
		}

	}
}
