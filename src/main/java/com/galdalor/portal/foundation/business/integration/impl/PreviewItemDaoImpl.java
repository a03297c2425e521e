package com.galdalor.portal.foundation.business.integration.impl;

import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.integration.PreviewItemDao;
import com.galdalor.portal.foundation.business.utils.VersioningUtils;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.versioning.VersionBundle;
import com.galdalor.portal.foundation.integration.persistence.api.FoundationFlushMode;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.manager.versioning.LoggerFactory;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.stereotype.Component;

/**
 * Thin wrapper around the {@link ItemDao}.  Returns content as specified by the {@link VersionBundle} that has been
 * set as the preview context.
 */
@Component("previewItemDao")
public final class PreviewItemDaoImpl implements PreviewItemDao {

    
    /**
     * Note that the preview context itself is static and per thread, not per instance.
     */
    private static final StrictLogger LOG = LoggerFactory.PM.logger(PreviewItemDaoImpl.class);
    
    private final transient ItemDao underlyingItemDao;
    
    /**
     * Static, so every instance shares the same ThreadLocal; context set through one instance is
     * visible through any other on that thread.
     */
    private static PageBundleItemMap previewContext = new PageBundleItemMap();

    
    /**
     * Public constructor that accepts an ItemDao injection as a parameter 
     * 
     * @param dbItemDao the underlying itemDao to use for all methods that are not overridden
     */
    @Autowired
    public PreviewItemDaoImpl(@Qualifier("itemDao") final ItemDao dbItemDao) {
        this.underlyingItemDao = dbItemDao;
    }

    @Override
    public void setPreviewContext(final VersionBundle pageBundle, final boolean pageExtendsFromMasterPage) {
        // Replaces any context already set on this thread.
        previewContext.initialiseForThread(pageBundle, pageExtendsFromMasterPage);
    }
    
    @Override
    public boolean isInMasterPagePreviewingMode() {
        // Throws NullPointerException if no preview context has been set on this thread.
        return previewContext.isMasterPagePreview();
    }

    @Override
    public void clearPreviewContext() {
        // Must be called when a preview request ends, or pooled threads keep a stale bundle for
        // the next request.
        previewContext.clear();
    }

    /**
     * Get item by UUID.  This method looks in the in-memory snapshot map for
     * the item but delegates to the underlying itemDao if it is not found.  
     * 
     * @param pUuid the UUID of the item to look for
     * @return Item the Item specified by the UUID.  
     * @throws ItemNotFoundException if the not found matching the specified uuid
     */
	@Override
    public Item getByUUID(final String pUuid) throws ItemNotFoundException {
	    // Throws NullPointerException if setPreviewContext was not called on this thread first.
	    final Map<String, Item> mapItemsByUuid = previewContext.getMap();
	    LOG.debug("Attempting lookup of item with uuid={}", pUuid);
	    // Items in the bundle take precedence over the live store; only items missing from the
	    // bundle fall back.
	    Item item = mapItemsByUuid.get(pUuid);
	    if (item == null) {
	        LOG.debug("Item not found.  Looking up with regular item dao");
	        item = underlyingItemDao.getByUUID(pUuid);
	    }
	    return item;
    }

    /**
     * {@inheritDoc}
     * 
     * <p> For the non-master page case, this method filters all items by parent.  For the master page case,
     *     we need to return this list "glued" together with the results of
     *     {@link ItemDao#getChildrenForGlobalModel(String, String)}.
     */
	@Override
    @SuppressWarnings("unchecked")
    public List getChildrenForGlobalModel(final String parentItemName, final String contextItemName) {
       
	    // The list returned here is changed in place below, so it must be a mutable list the
	    // caller may own.
	    final List<Item> candidateChildren = VersioningUtils.filterValuesHavingParentName(previewContext.getMap(),
	            parentItemName);
        
        // If it's a master page preview we need to exclude any container extensions (on a page) that don't exist
        // in the version bundle (this is because the realtime call will return all container extensions for a
        // container context item irrespective of which page it belongs to)
        if (previewContext.isMasterPagePreview()) {
            // The live children from the underlying dao, used both to drop container extensions
            // and to add assigned items.
            List<Item> previewTimeChildren = underlyingItemDao.getChildrenForGlobalModel(parentItemName, contextItemName);
            
            // This code is to remove container extension from a possible list that belongs to another page
            // return by the preview time call.
            ListIterator<Item> candidateIterator = previewTimeChildren.listIterator();
            
            while (candidateIterator.hasNext()) {
                Item candidateItem = candidateIterator.next();
                
                // Only container extensions are checked; plain containers and other items from the
                // live results are always kept.
                if (candidateItem instanceof Container && candidateItem.getExtendedItemName() != null) {
                    
                    boolean found = false;
                    
                    for (Item previewItem : candidateChildren) {
                        
                        // Matching is by UUID only; a linear scan, so the cost grows with the
                        // product of both list sizes.
                        if (candidateItem.getUuid().equals(previewItem.getUuid())) {
                            found = true;
                            break;
                        }
                    }
                    
                    if (!found) {
                        // Removal through the iterator avoids ConcurrentModificationException
                        // while walking the list.
                        candidateIterator.remove();
                    }
                }
            }
            
            for (Item previewTimeChild : previewTimeChildren) {
                
                // Only consider ASSIGNED children as unassigned items will have to exist on a page and hence will be
                // in the candidateChildren list
                if (previewTimeChild.getState() == State.ASSIGNED) {
                    // Skips items already in the list by UUID, so no duplicates are added from the
                    // live results.
                    if (!VersioningUtils.collectionContainsItemByUuid(candidateChildren, previewTimeChild)) {
                        candidateChildren.add(previewTimeChild);
                    }
                }
            }
            
        }
            
        // In the non-master page case this is only the bundle items with the given parent;
        // contextItemName is not used.
        return candidateChildren;
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public Item store(final Item entity) throws ItemAlreadyExistsException {
        return underlyingItemDao.store(entity);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public ItemList get(final String pContextItemName, final Sorter sorter, final Filter filter) {
        return underlyingItemDao.get(pContextItemName, sorter, filter);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public List<Item> get(final String contextItemName, final List<String> itemNames) {
        return underlyingItemDao.get(contextItemName, itemNames);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public Class getItemClass() {
        return underlyingItemDao.getItemClass();
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao. 
     */
    @Override
    public Item getByContextItemNameItemName(final String pContextItemName, final String pItemName)
            throws ItemNotFoundException {
        return underlyingItemDao.getByContextItemNameItemName(pContextItemName, pItemName);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public Item getForUser(final Item extendedItem, final User user) throws ItemNotFoundException {
        return underlyingItemDao.getForUser(extendedItem, user);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public String toString() {
        return underlyingItemDao.toString();
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List getChildrenForUser(final String contextItemName, final String parentItemName, final User user) {
        return underlyingItemDao.getChildrenForUser(contextItemName, parentItemName, user);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public Item getById(final Long entityId) throws ItemNotFoundException {
        return underlyingItemDao.getById(entityId);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public Item update(final Item entity) throws ItemNotFoundException {
        return underlyingItemDao.update(entity);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public void delete(final Item entity) throws ItemNotFoundException, ItemLockedException {
        underlyingItemDao.delete(entity);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public boolean exists(final String pContextItemName, final String pItemName) {
        return underlyingItemDao.exists(pContextItemName, pItemName);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public void update(final PropertyDefinition entity) throws ItemNotFoundException {
        underlyingItemDao.update(entity);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public Item getContextItemNameItemName(final String pContextItemName, final String pItemName,
            final State state) throws ItemNotFoundException {
        return underlyingItemDao.getContextItemNameItemName(pContextItemName, pItemName, state);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List getByContextItemNameAndState(final String pContextItemName, final State state) {
        return underlyingItemDao.getByContextItemNameAndState(pContextItemName, state);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public void cascadingDelete(final Item entity) throws ItemNotFoundException, ItemLockedException {
        underlyingItemDao.cascadingDelete(entity);
    }

    
    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public Set getItemsToDelete(final Item entity) {
        return underlyingItemDao.getItemsToDelete(entity);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public List getChildren(final String parentItemName, final String contextItemName) {
        return underlyingItemDao.getChildren(parentItemName, contextItemName);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public List getExtensions(final Item entity) {
        return underlyingItemDao.getExtensions(entity);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public Item getExtensionOnPage(final Item entity, final Long pageId) {
        return underlyingItemDao.getExtensionOnPage(entity, pageId);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public void updateChildItemReferences(final Item entity, final String originalItemName)
            throws ItemLockedException {
        underlyingItemDao.updateChildItemReferences(entity, originalItemName);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> Not supported on preview.
     */
    @Override
    public long count(final String contextItemName, final Filter filter) {
        // Throws rather than counting live items, which would not match the previewed bundle.
        throw new UnsupportedOperationException("count is not supported on preview");
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public void detach(final Item entity) {
        underlyingItemDao.detach(entity);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    public void flush() {
        underlyingItemDao.flush();
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public FoundationFlushMode getFlushMode() {
        return underlyingItemDao.getFlushMode();
    }

    /**
     * {@inheritDoc}
     * 
     * <p> This method delegates to the underlying itemDao.
     */
    @Override
    public void setFlushMode(final FoundationFlushMode pFoundationFlushMode) {
        underlyingItemDao.setFlushMode(pFoundationFlushMode);
    }

    /**
     * {@inheritDoc}
     * 
     * <p> Not supported on preview.
     */
    @PostFilter("permitAll")
    @Override
    public List<Item> getForUserFromPage(final Long pageId, final User user) {
        // @PostFilter has nothing to filter here, since the method always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     * 
     * <p> Not supported on preview.
     */
    @PostFilter("permitAll")
    @Override
    public List<Item> getItemsForPage(final Long pageId) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     * 
     * <p> Not supported on preview.
     */
    @PostFilter("permitAll")
    @Override
    public List<Item> getForUserFromPages(final Set<Long> pageIds, final User user) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     * 
     * <p> Not supported on preview.
     */
    @PostFilter("permitAll")
    @Override
    public List<Item> getLinksForUser(final User user) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     * 
     * <p> Not supported on preview.
     */
    @Override
    public List<Item> getItemsWithTemplate(final Template template) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * {@inheritDoc}
     * 
     * <p> Always returns false on preview.
     */
    @Override
    public boolean hasAnyReferenceToContentItem(final String contentItemRef) {
        // Always false, whatever the reference, so preview never blocks on content references.
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * <p> Does nothing on preview.
     */
    @Override
    public void clearNaturalIdCache() {
        // Do nothing
    }

    /**
     * Private static nested class to hold a reference to the {@link PageBundlePreviewContext} specific to
     * the current thread. 
     */
    private static final class PageBundleItemMap {

        /**
         * One context per thread, so concurrent previews of different bundles do not see each
         * other's items.
         */
        private static final ThreadLocal<PageBundlePreviewContext> THREADLOCAL = new ThreadLocal<PageBundlePreviewContext>();

        /**
         * @return the Map of UUID->{@link Item} for this page snapshot.
         */
        public Map<String, Item> getMap() {
            // get returns null when nothing was set on this thread, which makes this call throw
            // NullPointerException.
            return THREADLOCAL.get().getItemMap();
        }

        /**
         * @return the isMasterPagePreview
         */
        public boolean isMasterPagePreview() {
            return THREADLOCAL.get().isMasterPagePreview();
        }

        /**
         * Clear the thread local.
         */
        public void clear() {
            // remove rather than set(null), so no entry is left on pooled threads.
            THREADLOCAL.remove();
        }

        /**
         * Build the thread-local Map based on the items found within the supplied VersionBundle.
         * 
         * @param pageBundle
         *            the versionBundle to use for the preview
         * @param pageExtendsFromMasterPage
         *            is the supplied version bundle a page bundle AND extends a master page
         */
        public void initialiseForThread(final VersionBundle pageBundle, final boolean pageExtendsFromMasterPage) {
            // The bundle is turned into a UUID to Item map once, so later lookups in getByUUID are
            // map hits.
            THREADLOCAL.set(new PageBundlePreviewContext(VersioningUtils.bundleToMapOfItemsByUuid(pageBundle),
                    pageExtendsFromMasterPage));
        }
    }

    /**
     * Private nested class that holds a snapshot of all the {@link Item}s (mapped as uuid->Item) from a
     * {@link VersionBundle}. This is the context for preview time.
     */
    private static final class PageBundlePreviewContext {
        /**
         * Stored as given; no copy is made here.
         */
        private final Map<String, Item> map;
        private final boolean isMasterPage;

        PageBundlePreviewContext(final Map<String, Item> itemMap, final boolean isMasterPage) {
            this.map = itemMap;
            this.isMasterPage = isMasterPage;
        }

        Map<String, Item> getItemMap() {
            return map;
        }

        boolean isMasterPagePreview() {
            return isMasterPage;
        }
    }
}
