package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.ServerCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.process.WidgetBusinessProcess;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.util.UrlResolverUtil;
import com.galdalor.portal.foundation.security.PropertyDefinitionRight;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.Marshaller;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;

/**
 * Restful controller for creating, deleting, retrieving and updating server
 * catalog items.
 */
@Controller("catalogController")
public class ServerCatalogController extends AbstractBaseController {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ServerCatalogController.class);

    private final ServerCatalogBusinessProcess serverCatalogBusinessProcess;

    private final WidgetBusinessProcess widgetBusinessProcess;

    /**
     * Create the server catalog controller.
     * 
     * @param pServerCatalogBusinessProcess
     *            The business process to delegate REST calls to
     * @param pWidgetBusinessProcess
     *            The business process to get widget resources from
     * @param marshaller
     *            The marshaller that must be used by the controller
     * @param pApplicationConfiguration
     *            The pApplicationConfiguration that should be injected
     */
    @Autowired
    public ServerCatalogController(
            @Qualifier("serverCatalogBusinessProcess") ServerCatalogBusinessProcess pServerCatalogBusinessProcess,
            @Qualifier("widgetBusinessProcess") WidgetBusinessProcess pWidgetBusinessProcess,
            @Qualifier("jaxb2Marshaller") Marshaller marshaller, ApplicationConfiguration pApplicationConfiguration) {
        super(marshaller, pApplicationConfiguration);

        serverCatalogBusinessProcess = pServerCatalogBusinessProcess;
        widgetBusinessProcess = pWidgetBusinessProcess;
    }

    /**
     * Retrieves the current server catalog items.
     * 
     * @param pModelMap
     *            The model map containing the model to render
     * @param pSorterDefinitions
     *            The sorter definitions
     * @param pFilterDefinitions
     *            The filter definitions
     * @param pOffset
     *            The filter offset
     * @param pPageSize
     *            The filter page size
     * @return The marshalling view
     * @throws FoundationException
     *             See {@link com.galdalor.portal.foundation.commons.exceptions.util.FoundationExceptionCode} for more
     *             information.
     */
    @RequestMapping(value = "/catalog", method = RequestMethod.GET)
    public View getCatalogItems(ModelMap pModelMap,
            @RequestParam(value = "s", required = false) SorterDefinition[] pSorterDefinitions,
            @RequestParam(value = "f", required = false) FilterDefinition[] pFilterDefinitions,
            @RequestParam(value = "of", required = false) Integer pOffset,
            @RequestParam(value = "ps", required = false) Integer pPageSize) throws FoundationException {
        
        // first set defaults for offset and pageSize
        pOffset = getDefault(pOffset, "foundation.serverCatalog.offset.default");
        // Offset and page size fall back to configured defaults when the request omits "of" or
        // "ps"; an explicit value, including zero, is passed on as sent.
        pPageSize = getDefault(pPageSize, "foundation.serverCatalog.pageSize.default");
        
        // do not allow for unlimited results
        pPageSize = determineMaxResultSize(pPageSize, "foundation.serverCatalog.pageSize.maxResultSize");

        // The filter carries the paging window, so paging is applied by the business process, not
        // by this controller.
        Filter filter = new Filter(pFilterDefinitions, pOffset, pPageSize);
        Sorter sorter = new Sorter(pSorterDefinitions);

        Catalog serverCatalog = new Catalog();
        List<Item> definitions;
        try {
            // Any runtime failure is logged with the event matching its kind (Hibernate, ACL data
            // access or transaction) and then rethrown unchanged, so the caller still sees the
            // original exception.
            definitions = serverCatalogBusinessProcess.getServerCatalogItems(filter, sorter);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_SERVERCATALOG_ITEMS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_SERVERCATALOG_ITEMS,
                    LogEvents.ERROR.TRANSACTION_EX_GET_SERVERCATALOG_ITEMS, e.getMessage());
            throw e;
        }

        // Items are added in the order the business process returned them, which keeps the
        // requested sort order in the marshalled catalog.
        for (Item def : definitions) {
            serverCatalog.add(def);
        }

        pModelMap.addAttribute("catalog", serverCatalog);

        // The response body is produced by marshalling the "catalog" model attribute, so the
        // attribute name must match what the view expects.
        return createMarshallingView();
    }

    /**
     * Retrieves the tags for catalog items
     * 
     * @param pModelMap
     *            The model map containing the model to render
     * @param pFilterDefinitions
     *            The filter definitions
     * @param pOffset
     *            The filter offset
     * @param pPageSize
     *            The filter page size
     * @return The marshalling view
     * @throws FoundationException
     *             See {@link com.galdalor.portal.foundation.commons.exceptions.util.FoundationExceptionCode} for more
     *             information.
     */
    @RequestMapping(value = "tags/catalog", method = RequestMethod.GET)
    public View getCatalogTags(ModelMap pModelMap,
            @RequestParam(value = "f", required = false) FilterDefinition[] pFilterDefinitions,
            @RequestParam(value = "of", required = false) Integer pOffset,
            @RequestParam(value = "ps", required = false) Integer pPageSize) throws FoundationException {

        // first set defaults for offset and pageSize, if necessary
        Integer offset = getDefault(pOffset, "foundation.catalogTags.offset.default");
        // Tags use their own configuration keys, separate from the catalog listing, so the two
        // endpoints can be given different defaults and limits.
        Integer pageSize = getDefault(pPageSize, "foundation.catalogTags.pageSize.default");

        // do not allow for unlimited results
        pageSize = determineMaxResultSize(pageSize, "foundation.catalogTags.pageSize.maxResultSize");
        
        Filter filter = new Filter(pFilterDefinitions, offset, pageSize);

        // Tags have no sort parameter, so a sorter without definitions is passed.
        Sorter sorter = new Sorter();

        Tags tags;
        try {
            // Failures are logged with the tag-specific events and rethrown so the request still
            // fails.
            tags = serverCatalogBusinessProcess.getServerCatalogTags(filter, sorter);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_SERVERCATALOG_TAGS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_SERVERCATALOG_TAGS,
                    LogEvents.ERROR.TRANSACTION_EX_GET_SERVERCATALOG_TAGS, e.getMessage());
            throw e;
        }

        pModelMap.addAttribute("tags", tags);

        return createMarshallingView();
    }

    /**
     * Retrieves the catalog item with the provided name.
     * 
     * @param pModelMap
     *            The model map containing the model to render
     * @param itemName
     *            The name of the catalog item
     * @return The marshalling view
     * @throws FoundationException
     *             See {@link com.galdalor.portal.foundation.commons.exceptions.util.FoundationExceptionCode} for more
     *             information.
     */
    @RequestMapping(value = "/catalog/{itemName}", method = RequestMethod.GET)
    public View getCatalogItem(ModelMap pModelMap, @PathVariable String itemName) throws FoundationException {

        Catalog serverCatalog = new Catalog();
        Item definition;
        try {
            // The item name goes into the log entry as well as the exception message, so a failed
            // lookup can be traced to the name that was asked for.
            definition = serverCatalogBusinessProcess.get(itemName);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_SERVERCATALOG_ITEM,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_SERVERCATALOG_ITEM,
                    LogEvents.ERROR.TRANSACTION_EX_GET_SERVERCATALOG_ITEM, itemName, e.getMessage());
            throw e;
        }
        // The single item is wrapped in a catalog so this response has the same shape as the
        // listing endpoint.
        serverCatalog.add(definition);
        pModelMap.addAttribute("catalog", serverCatalog);

        return createMarshallingView();
    }

    /**
     * Add a list of Catalog Items to the server catalog in one operation.
     * 
     * @param catalog
     *            The item and metadata to add.
     * @return A response without content.
     * @throws FoundationException
     *             See {@link com.galdalor.portal.foundation.commons.exceptions.util.FoundationExceptionCode} for more
     *             information.
     */
    @RequestMapping(value = "/catalog", method = RequestMethod.POST)
    public ResponseEntity<Catalog> createCatalogItems(@RequestBody Catalog catalog) throws FoundationException {
        try {
            // Items are handled one at a time in request order; a failure stops the loop, and
            // items already handled before it are not undone here.
            for (Item item : catalog.getItems()) {
                // Widgets take a separate path because their preferences are copied from the
                // widget source and get property rights; other items are saved as they are.
                if (item instanceof Widget) {
                    // Preferences must be registered first, because their names decide which
                    // property rights are passed along when the widget is created.
                    List<String> propertyDefinitionNames = registerPreferences(item);
                    serverCatalogBusinessProcess.createCatalogWidget(item,
                            getWidgetPropertyRights(propertyDefinitionNames));
                } else {
                    serverCatalogBusinessProcess.save(item);
                }
            }
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_CREATE_SERVERCATALOG_ITEMS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_CREATE_SERVERCATALOG_ITEMS,
                    LogEvents.ERROR.TRANSACTION_EX_CREATE_SERVERCATALOG_ITEMS, e.getMessage());
            throw e;
        }
        // On success the response has no body and a 204 status.
        return buildResponseEntity(null, "/catalog", HttpStatus.NO_CONTENT);
    }

    /**
     * Updates the provided catalog items.
     * 
     * @param catalog
     *            The catalog items to update.
     * @throws Exception
     *             If the update fails.
     */
    @RequestMapping(value = "/catalog", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateCatalog(@RequestBody Catalog catalog) throws Exception {
        try {
            // As in creation, items are processed in order and the loop stops at the first runtime
            // failure.
            for (Item item : catalog.getItems()) {
                if (item instanceof Widget) {
                    List<String> propertyDefinitionNames = registerPreferences(item);
                    // "area" and "order" are added to the names from the widget preferences, so an
                    // update also grants rights on these two properties. Creation does not add
                    // them.
                    propertyDefinitionNames.add("area");
                    propertyDefinitionNames.add("order");
                    serverCatalogBusinessProcess.updateCatalogWidget(item.getName(), item,
                            getWidgetPropertyRights(propertyDefinitionNames));
                } else {
                    serverCatalogBusinessProcess.update(item.getName(), item);
                }
            }
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_UPDATE_SERVERCATALOG_ITEMS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_SERVERCATALOG_ITEMS,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_SERVERCATALOG_ITEMS, e.getMessage());
            throw e;
        }
    }

    // copies the preferences of the widget at the item's "src" and returns their names
    private List<String> registerPreferences(Item item) {
        List<String> propertyDefinitionNames = new ArrayList<String>();

        // The cast assumes "src" holds a string value; a property of another type would throw a
        // ClassCastException here.
        StringPropertyValue propertyValue = (StringPropertyValue) item.getProperty("src");
        if (propertyValue != null) {
            // The source URL is resolved before the widget preferences are copied from it.
            String resolvedUrl = UrlResolverUtil.resolveUrl(propertyValue.getValue());
            List<PropertyDefinition> preferences = widgetBusinessProcess.copyWidgetPreferences(item, resolvedUrl);

            if (preferences != null) {
                for (PropertyDefinition preference : preferences) {
                    propertyDefinitionNames.add(preference.getName());
                }
            }
        }
        return propertyDefinitionNames;
    }

    /**
     * Deletes the catalog item with the provided name.
     * 
     * @param itemName
     *            The name of the catalog item to delete
     * @throws FoundationException
     *             See {@link com.galdalor.portal.foundation.commons.exceptions.util.FoundationExceptionCode} for more
     *             information.
     */
    @RequestMapping(value = "/catalog/{itemName}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteCatalogItem(@PathVariable String itemName) throws FoundationException {
        try {
            serverCatalogBusinessProcess.delete(itemName);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_DELETE_SERVERCATALOG_ITEM,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_SERVERCATALOG_ITEM,
                    LogEvents.ERROR.TRANSACTION_EX_DELETE_SERVERCATALOG_ITEM, itemName, e.getMessage());
            throw e;
        }
    }

    /**
     * Deletes the catalog items contained in the provided catalog.
     * 
     * @param catalog
     *            The catalog holding the items to delete
     * @throws FoundationException
     *             See {@link com.galdalor.portal.foundation.commons.exceptions.util.FoundationExceptionCode} for more
     *             information.
     */
    @RequestMapping(value = "/catalog/delete", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteCatalogItems(@RequestBody Catalog catalog) throws FoundationException {
        try {
            serverCatalogBusinessProcess.delete(catalog.getItems());
        } catch (RuntimeException e) {
            // The batch delete reuses the single-item log events; all item names are listed so the
            // log shows which batch failed.
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_DELETE_SERVERCATALOG_ITEM,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_SERVERCATALOG_ITEM,
                    LogEvents.ERROR.TRANSACTION_EX_DELETE_SERVERCATALOG_ITEM, getItemNames(catalog.getItems()),
                    e.getMessage());
            throw e;
        }
    }

    /**
     * Collects item names in input order, for logging only. A null name is kept as null.
     */
    private List<String> getItemNames(List<Item> items) {
        List<String> itemNames = new ArrayList<>();
        for (Item item : items) {
            itemNames.add(item.getName());
        }
        return itemNames;
    }

    // contributor rights for anonymous, user and manager roles on each property definition
    private List<Right<? extends Sid>> getWidgetPropertyRights(final List<String> propertyDefinitionNames) {
        List<Right<? extends Sid>> rights = new ArrayList<Right<? extends Sid>>();
        for (String pName : propertyDefinitionNames) {
            rights.add(new PropertyDefinitionRight(pName, new GrantedAuthoritySid(Role.ANONYMOUS.asRoleName()),
                    SecurityProfile.CONTRIBUTOR, false));
            rights.add(new PropertyDefinitionRight(pName, new GrantedAuthoritySid(Role.USER.asRoleName()),
                    SecurityProfile.CONTRIBUTOR, false));
            rights.add(new PropertyDefinitionRight(pName, new GrantedAuthoritySid(Role.MANAGER.asRoleName()),
                    SecurityProfile.CONTRIBUTOR, false));
        }
        return rights;
    }
}
