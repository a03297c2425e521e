package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemCannotBeDeletedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.Marshaller;

/**
 * Abstract controller that contains the basic operations with a {@link Item},
 * delegating to an {@link ItemBusinessService}.
 *
 * @param <T> the kind of item that will be processed
 *
 * @see com.galdalor.portal.foundation.domain.conceptual.Item
 */
public abstract class AbstractBaseItemController<T extends Item> extends AbstractBaseController<T> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractBaseItemController.class);


    /**
     * Item Business Service to interact with.
     */
    private final ItemBusinessService<T> itemBusinessService;

    /**
     * Basic constructor.
     * @param pItemBusinessService
     */
    public AbstractBaseItemController(ItemBusinessService<T> pItemBusinessService, Marshaller pMarshaller, ApplicationConfiguration pApplicationConfiguration) {
        super(pMarshaller, pApplicationConfiguration);
        this.itemBusinessService =  pItemBusinessService;
    }


    /**
     * Creates Item and saves it in back-end.
     *
     * @param portalName Portal name.
     * @param item the {@link com.galdalor.portal.foundation.domain.conceptual.Item} object to be created
     * @param statusCode the HttpStatus code that will be returned to the calling client { example: 201 (CREATED) }
     * @return ResponseEntity object with Response that includes the redirect path to GET the newly created {@link com.galdalor.portal.foundation.domain.conceptual.Item}
     * @throws FoundationException if the item cannot be created
     */
    public ResponseEntity<T> createItemInternal(final String portalName, T item, HttpStatus statusCode) throws FoundationException {
        // The path prefix is built from the item before the service call, which may change the
        // item.
        String redirectPath = createRedirectPath(portalName, item);

        // The name is read before creation so the redirect points at the name the caller
        // submitted.
        String itemName = item.getName();
        itemBusinessService.createItem(portalName, item);

        // The name is appended after the prefix; buildResponseEntity then encodes the whole path,
        // slashes included.
        redirectPath += itemName;

        return super.buildResponseEntity(item, redirectPath, statusCode);
    }

    private String createRedirectPath(final String portalName, T item) {
        String redirectPath = null;
        // if item is a template or portal
        if (item.getType().equalsIgnoreCase(ItemType.TEMPLATE.name())) {
            redirectPath = "/templates/";
        }      
        else if (item.getType().equalsIgnoreCase(ItemType.PORTAL.name())) {
            redirectPath = "/portals/";
        }
        // else all other resources
        else {
            // Other types are nested under their portal with a lower-cased plural: type "Page" in
            // portal "p1" gives "/portals/p1/pages/".
            redirectPath = "/portals/" + portalName + "/" + item.getType().toLowerCase() + "s/";
        }
        return redirectPath;
    }

    /**
     * Returns the items as a {@link List} from the item business service.
     *
     * @param portalName Portal name.
     * @param sorterDefinitions the array of {@link SorterDefinition}'s
     * @param filterDefinitions the array of {@link FilterDefinition}'s
     * @param offset determines the point from which the returned {@link List} will start
     * @param pageSize determines the requested pageSize
     * @param pDepth the depth up to which items are retrieved
     * @return list of Item
     * @throws ItemNotFoundException if the item is not found
     */
    public List<T> getItemsInternal(final String portalName, final SorterDefinition[] sorterDefinitions,
                                       final FilterDefinition[] filterDefinitions, Integer offset,
                                       Integer pageSize, Integer pDepth) throws ItemNotFoundException {

        // Offset and page size go into the filter unchanged; any defaulting is up to the callers.
        final Filter filter = new Filter(filterDefinitions, offset, pageSize);
        final Sorter sorter = new Sorter(sorterDefinitions);

        final List<T> items = itemBusinessService.getItems(portalName, sorter, filter, pDepth);

        return items;
    }

    /**
     * Returns item as a {@link Item} from the item business service.
     *
     * @param portalName Portal name.
     * @param itemName name of the item to be retrieved
     * @return Item
     * @throws ItemNotFoundException if no item with the passed in itemName is found
     */
    public T getItemInternal(final String portalName, final String itemName) throws ItemNotFoundException {
        // The third argument is always false for this lookup.
        return itemBusinessService.getItem(portalName, itemName, false);
    }

    /**
     * Get view name for an item depending on device type.
     *
     * @param item
     * @return the full view name
     * @throws FoundationRuntimeException if no template is assigned to the item
     */
    protected String getDeviceSpecificViewNameFromItem(T item) {
        // Checked first so a missing template yields a logged, descriptive error instead of a
        // NullPointerException on the next line.
        if (item.getTemplate() == null) {
            LOGGER.error(LogEvents.ERROR.TEMPLATE_NOT_ASSIGNED, item.getName(), item.getContextItemName());
            throw new FoundationRuntimeException("No Template assigned to item " + item.getName() + " on portal: "
                    + item.getContextItemName());
        }
        return item.getTemplate().getDeviceSpecificViewName();
    }

    /**
     * Updates items that are passed in.
     *
     * @param portalName Name of the root entity.
     * @param items {@link com.galdalor.portal.foundation.domain.conceptual.Item} to be updated.
     * @throws FoundationException if the items cannot be updated
     */
    public void updateItemsInternal(final String portalName, List<T> items) throws FoundationException {

        itemBusinessService.updateItems(portalName, items);
    }

    /**
     * Updates an item which lives on a particular path { example path: /portals/{portalName}/{page}/{row}.{attributetype} }
     *
     * @param portalName Portal name.
     * @param itemName the name of the item path that needs to be updated
     * @param item the {@link com.galdalor.portal.foundation.domain.conceptual.Item} object to be updated { example: Portal, Page, Row, Widget... }
     * @throws FoundationException if the item cannot be updated
     */
    public void updateItemInternal(final String portalName, final String itemName, T item) throws FoundationException {

        itemBusinessService.updateItem(portalName, itemName, item);
        // Logged only after the service call returns, so a failed update is never reported as
        // updated.
        LOGGER.info("Item with name: {} Updated", itemName);
    }


    /**
     * Deletes an Item which lives on a particular path { example path: /portals/{portalName}/{page}/{row}.
     *
     * @param portalName Portal name.
     * @param itemName the name of the {@link com.galdalor.portal.foundation.domain.conceptual.Item} to be deleted
     * @throws FoundationException if the item cannot be deleted
     */
    public void deleteItemInternal(final String portalName, final String itemName) throws FoundationException {

        itemBusinessService.deleteItem(portalName, itemName);
    }

    public void deleteItemsInternal(final String pPortalName, List<T> pItems) throws ItemNotFoundException, ItemLockedException, ItemCannotBeDeletedException {
        this.itemBusinessService.deleteItems(pPortalName, pItems);
    }

    public ItemBusinessService<T> getItemBusinessService() {
        return itemBusinessService;
    }

}
