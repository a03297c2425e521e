package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.User;

import java.util.List;
import java.util.Set;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * <pre>
 * Various methods on ItemDao must be accessed in an unsecured manner.
 * They are used by Foundation core logic through various means and
 * THEY MUST NOT BE USED BY ANY DEVELOPERS.
 * </pre>
 */

public interface UnsecuredItemDao extends ItemDao<Item> {

    /**
     * {@inheritDoc}
     */
    @Override
    @PostAuthorize("permitAll")
    public Item getByContextItemNameItemName(String contextName, String itemName) throws ItemNotFoundException;
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    @PostFilter("permitAll")
    public ItemList<Item> get(String pContextName, Sorter pSorter, Filter pFilter);
    
    /**
     * {@inheritDoc}
     */
    @Override
    @PostAuthorize("permitAll")
    public Item getByUUID(String uuid) throws ItemNotFoundException;

    
    /**
     * {@inheritDoc}
     */
    @Override
    @PostAuthorize("permitAll")
    public Item getById(Long id) throws ItemNotFoundException;
    
    /**
     * {@inheritDoc}
     */
    @Override
    @PostAuthorize("permitAll")
    public Item getForUser(Item pInput, User pUser) throws ItemNotFoundException;

    /**
     * {@inheritDoc}
     */
    @Override
    @PostFilter("permitAll")
    public List<? extends Item> getChildren(String pContextId, String pItemId);
    
    /**
     * {@inheritDoc}
     */
    @Override
    @PostFilter("permitAll")
    public List<? extends Item> getChildrenForGlobalModel(String pGlobalId, String pItemId);

    /**
     * {@inheritDoc}
     */
    @Override
    @PostFilter("permitAll")
    public List<? extends Item> getChildrenForUser(String pContextId, String pItemId, User pUserName);

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    @PostFilter("permitAll")
    public List getByContextItemNameAndState(String pContextItemName, State pState);
    
    /**
     * <pre>
     * Get all Items of the Filter type I for the current Page and the current User from the datastore.
     *
     * This methods does not check the user for permission, nor does it check for WorkingState.
     * </pre>
     *
     * @param pPageId
     *            the pageId of the page for which the items are to be retrieved
     * @param pUser
     *            the User - assuming a user session has been established, this can be retrieved as follows:
     *            VerticalSecurityContextUtils.getCurrentVerticalSecurityContext().getPrincipal();
     * @return a unique list of the Items on a page
     */
    @PostFilter("permitAll")
    public List<Item> getForUserFromPage(final Long pPageId, User pUser);
    
    /**
     * <pre>
     * Get all Items of the Filter type, for the current Page from the datastore.
     * </pre>
     *
     * @param pPageId
     *            the pageId of the page for which the items are to be retrieved
     * @return a a list of requested items on a page
     */
    @PostFilter("permitAll")
    public List<Item> getItemsForPage(final Long pPageId);
    
    /**
     * <pre>
     * Get all Items of the Filter type, for the given Pages. This uses the given user
     * to resolve all extensions. The iteration over the pages to make this call
     * iterates only over children of a given Page, item combination.
     * </pre>
     *
     * @param pPageIdList
     *            the list of pages for which the items are to be retrieved
     * @param pUser
     *            the User - assuming a user session has been established, this can be retrieved as follows:
     *            VerticalSecurityContextUtils.getCurrentVerticalSecurityContext().getPrincipal();
     * @return a a list of requested items on the pages
     */
    @PostFilter("permitAll")
    public List<Item> getForUserFromPages(final Set<Long> pPageIdList, User pUser);

    /**
     * {@inheritDoc}
     */
    @Override
    @PreAuthorize("permitAll")
    public Item update(Item pItem) throws ItemNotFoundException;
    
    /**
     * <pre>
     * Get all Items of the LinkItem type, minimal properties only.
     * </pre>
     *
     * @param pUser
     *            the User
     * @return a a list of requested items on a page
     */
    @PostFilter("hasPermission(filterObject, read) OR hasRole('ROLE_SYS2SYS')")
    public List<Item> getLinksForUser(User pUser);


    /**
     * {@inheritDoc}
     */
    @Override
    @PreAuthorize("permitAll")
    public List<Item> getItemsWithTemplate(final Template pTemplate);

    /**
     * Get the items with the given ids.
     * 
     * <p>
     * Does not check or filter on permissions.
     * </p>
     *
     * @param itemIds
     *            the ids of the items
     * @return the list of items
     */
    List<Item> getItemsByIds(Set<Long> itemIds);
    
    /**
     * Get a list of all {@link Item} that are cascade cacheable extensions (except links extending media link definitions)
     *
     * @param pItem
     *            the {@link Item} item to process for getting cacheable extensions.
     * @return the list of the needed {@link Item} items from the DB.
     */
    List<Item> getCacheableExtensions(final Item pItem);
}
