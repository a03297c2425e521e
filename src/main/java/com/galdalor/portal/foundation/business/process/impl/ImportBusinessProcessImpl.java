package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.exceptions.ImportException;
import com.galdalor.portal.foundation.business.importer.validate.ImportValidator;
import com.galdalor.portal.foundation.business.importer.validate.ImportValidatorException;
import com.galdalor.portal.foundation.business.importer.validate.ImportValidatorResponse;
import com.galdalor.portal.foundation.business.importer.validate.ItemImportValidator;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.process.ImportBusinessProcess;
import com.galdalor.portal.foundation.business.process.PortalCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.process.ServerCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.process.WidgetBusinessProcess;
import com.galdalor.portal.foundation.business.process.helper.ImportExportHelper;
import com.galdalor.portal.foundation.business.process.helper.ImportTagHelper;
import com.galdalor.portal.foundation.business.service.GroupBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.BooleanPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.DoublePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.domain.publishing.BundleRight;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;
import com.galdalor.portal.foundation.integration.resource.WidgetDefinitionData;
import com.galdalor.portal.foundation.integration.resource.impl.ContentTypesResourceWriter;
import com.galdalor.portal.foundation.integration.resource.impl.FilesystemImportBundleFactory;
import com.galdalor.portal.foundation.security.PropertyDefinitionRight;
import com.galdalor.portal.foundation.security.Right;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.collections.ListUtils;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.oxm.UnmarshallingFailureException;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the ImportBusinessProcess interface.
 */
@Service("importBusinessProcess")
public class ImportBusinessProcessImpl implements ImportBusinessProcess, ResourceLoaderAware {

    /**
     * Decides what happens after the model is imported. PORTAL_IMPORT does nothing extra and
     * returns an empty list. The other three modes add the imported server items to the target
     * portals' catalogs. MODEL_AND_RESOURCES_IMPORT also writes resources, and CONTENTTYPE_IMPORT
     * also writes content-type resources.
     */
    private enum ImportMode {
        PORTAL_IMPORT, MODEL_ONLY_IMPORT, MODEL_AND_RESOURCES_IMPORT, CONTENTTYPE_IMPORT
    }

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ImportBusinessProcessImpl.class);

    /**
     * Service class for transactionally managing items.
     */
    @Autowired
    private ItemBusinessService<Item> itemBusinessService;

    /**
     * Custom service class for transactionally managing portals.
     */
    @Autowired
    private PortalBusinessService portalBusinessService;

    /**
     * The ServerCatalogBusinessProcess.
     */
    @Autowired
    private ServerCatalogBusinessProcess serverCatalogBusinessProcess;

    /**
     * The PortalCatalogBusinessProcess.
     */
    @Autowired
    private PortalCatalogBusinessProcess portalCatalogBusinessProcess;

    /**
     * The GroupBusinessService.
     */
    @Autowired
    private GroupBusinessService groupBusinessService;

    /**
     * Custom service class for transactionally managing templates.
     */
    @Autowired
    private ItemBusinessService<Template> templateBusinessService;

    /**
     * The LinkBusinessService.
     */
    @Autowired
    private LinkBusinessService linkBusinessService;

    /**
     * The UUIDGenerationService.
     */
    @Autowired
    private UUIDGenerationService uuidGenerationService;

    /**
     * business process helper class for processing widget properties.
     */
    @Autowired
    private WidgetBusinessProcess widgetBusinessProcess;

    /**
     * The ApplicationConfiguration.
     */
    @Autowired
    private ApplicationConfiguration applicationConfiguration;

    /**
     * Session factory class.
     */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The ResourceWriter.
     */
    @Autowired
    private ResourceWriter resourceWriter;

    /**
     * The ContentTypesResourceWriter.
     */
    @Autowired
    private ContentTypesResourceWriter contentTypesResourceWriter;

    /**
     * Import tag helper.
     */
    @Autowired
    private ImportTagHelper importTagHelper;

    /**
     * Marshalling class.
     */
    @Autowired
    @Qualifier("jaxb2Unmarshaller")
    private Jaxb2Marshaller unmarshaller;

    /**
     * The Resource loader.
     */
    private ResourceLoader resourceLoader;

    /**
     * The persistence access class for items, used without any security
     * checks.
     */
    @Autowired
    @Qualifier("unsecuredItemDao")
    private UnsecuredItemDao unsecuredItemDao;
    
    /**
     * Validator for bundles imported without resources.
     */
    @Autowired
    private ImportValidator importValidator;
    
    /**
     * Validator for bundles imported together with resources.
     */
    @Autowired
    private ItemImportValidator itemImportValidator;
    
    /**
     * The filesystem import bundle factory.
     */
    @Autowired
    private FilesystemImportBundleFactory filesystemImportBundleFactory;

    /** The number of items to be updated before we clear/flush the session. */
    private static final int FLUSH_SESSION_COUNT = 100;

    /** Flush Session counter. */
    private int flushSessionCounter = 0;

    /**
     * List of caches to be invalidated.
     */
    private final List<Cache> cachesToInvalidate;

    @Autowired
    public ImportBusinessProcessImpl(@Qualifier("foundationCacheProvider") FoundationCacheProvider foundationCacheProvider) {
        // These caches are cleared after a resource or content-type import so that no stale model
        // or widget output is served. Each one is created on first request if the provider does
        // not have it yet.
        cachesToInvalidate = Arrays.asList(
                foundationCacheProvider.getOrCreateCache("urlLevelCache"),
                foundationCacheProvider.getOrCreateCache("webCache"),
                foundationCacheProvider.getOrCreateCache("globalModelCache"),
                foundationCacheProvider.getOrCreateCache("gModelCache"),
                foundationCacheProvider.getOrCreateCache("widgetChromeStaticCache"),
                foundationCacheProvider.getOrCreateCache("retrievedWidgetCache"),
                foundationCacheProvider.getOrCreateCache("widgetCache"),
                foundationCacheProvider.getOrCreateCache("serverSideClosureCache")
                );
    }

    @Override
    public void importPortalFromFileSystem() throws ImportException {
        String importPortalFileName = applicationConfiguration.getImportPortalFile();

        ExportBundle exportBundle = null;
        try {
            // An IOException here is wrapped with the file name. An unmarshalling failure is
            // rethrown by readExportBundle with the full location.
            exportBundle = readExportBundle(importPortalFileName);
        } catch (IOException e) {
            throw new ImportException("Error reading import file " + importPortalFileName, e);
        }

        importBundle(exportBundle);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void importBundle(final ExportBundle pExportBundle) throws ImportException {
        // The flush counter is shared by every step of one import, and only this method resets it.
        // Without the reset, leftover counts from an earlier import would shift when the first
        // flush happens.
        flushSessionCounter = 0;

        // Server-level items go in first, because portal catalog items can extend server catalog
        // items of the same name and need them to exist already.
        importServerLevel(pExportBundle);

        importPortalLevel(pExportBundle);
    }

    /**
     * Imports the portal specific items of the bundle (portals, catalog items,
     * pages, containers, widgets, links); sets rights and generates missing
     * master page links.
     *
     * @param pExportBundle
     *            The export bundle to import
     * @throws ImportException
     *             In case of error during import
     */
    private void importPortalLevel(final ExportBundle pExportBundle) throws ImportException {
        // Context names must be rewritten before any portal item is created, or the items would
        // land in the portal named in the file rather than the override target.
        overrideContext(pExportBundle);

        // Portals come first because catalog items, portal items and rights are all created inside
        // a portal context.
        createPortals(pExportBundle.getPortals());
        createPortalCatalogItems(pExportBundle);
        createPortalItems(pExportBundle);

        // Rights are applied only after every item exists, because they are set on items looked up
        // by context and name.
        updateRights(pExportBundle.getBundleRights());

        // This runs last, so links imported from the bundle already count when checking whether a
        // master page is referenced.
        createMissingMasterPageLinks(pExportBundle);
    }

    /**
     * Imports global server items (templates, pages, containers, widgets,
     * content types, content repositories, groups).
     *
     * @param pExportBundle
     *            The export bundle to import
     * @throws ImportException
     *             In case of error during import
     */
    private void importServerLevel(final ExportBundle pExportBundle) throws ImportException {
        importServerCatalogItems(pExportBundle);
        importGroups(pExportBundle.getGroups());
    }

    /**
     * For each master page in the bundle that no link refers to, creates a
     * link to it added directly under the master page root.
     *
     * @param pExportBundle
     *            The export bundle to import
     * @return An empty list; the created links are not collected
     * @throws ImportException
     *             In case of error during import
     */
    private List<Link> createMissingMasterPageLinks(final ExportBundle pExportBundle) throws ImportException {
        List<Link> links = new ArrayList<Link>();
        for (Page masterPage : pExportBundle.getPortalPages()) {
            // Only master pages with no referring link at all get a new link. Running the import
            // again therefore adds no duplicate link.
            List<Link> linksToMasterPage = linkBusinessService.getLinksReferringTo(masterPage.getUuid());
            if (linksToMasterPage.isEmpty()) {
                Link link = new Link();
                // A random suffix keeps the link name unique even when many pages are linked in
                // one import.
                link.setName("link_" + UUID.randomUUID().toString());
                link.setContextItemName(masterPage.getContextItemName());
                link.setParentItemName("masterpage_root");
                // The link inherits security from masterpage_root. Its own rights are then copied
                // from the page below.
                link.setProperty(new PropertyDefinition("SecuritySameAsParent", new BooleanPropertyValue(true)));
                link.setProperty(new PropertyDefinition("sectionName", new StringPropertyValue(masterPage.getName())));
                link.setProperty(new PropertyDefinition("title", new StringPropertyValue(masterPage.getTitle())));
                // Order 0 places every generated link at the same position. Their relative order
                // among themselves is not set here.
                link.setProperty(new PropertyDefinition("order", new DoublePropertyValue(0D)));

                StringPropertyValue ItemRef = new StringPropertyValue(masterPage.getUuid());
                // Typed as "uuidRef", so the reference follows the page's UUID rather than its
                // name.
                ItemRef.setType("uuidRef");
                link.setProperty(new PropertyDefinition("ItemRef", ItemRef));

                link.setProperty(new PropertyDefinition("itemType", new StringPropertyValue("page")));

                try {
                    // The link must exist before rights can be written to it.
                    linkBusinessService.createItem(link.getContextItemName(), link);
                    //Security
                    List<Right<? extends Sid>> rights = itemBusinessService.getRightsForItem(masterPage
                            .getContextItemName(), masterPage.getName());
                    // Remove property right
                    for (Iterator<Right<? extends Sid>> rightsIterator = rights.iterator(); 
                            rightsIterator.hasNext();) {
                        Right<? extends Sid> right = rightsIterator.next();
                        // Property-level rights apply to the page's own property definitions, not
                        // to the link, so only item-level rights are copied across.
                        if (right instanceof PropertyDefinitionRight) {
                            rightsIterator.remove();
                        }
                    }

                    linkBusinessService.updateRightsForItem(link.getContextItemName(), link.getName(), rights);
                } catch (FoundationException e) {
                    throw new ImportException("Error creating link for " + masterPage.getName(), e);
                }
            }
        }
        // This list is never filled; callers get an empty list.
        return links;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public List<String> importBundles(final File pPortalServerBundle,
            final File pResourceBundle, final String[] pPortalsToAddTo) throws ImportException {
        try {
            // When the model file is missing, the bundle is built from the single widget found in
            // the resource archive.
            ExportBundle modelBundle = createExportBundle(pPortalServerBundle, pResourceBundle);
            // Validation runs before anything is written, so a bundle with unresolvable resources
            // changes nothing.
            validateExportBundle(modelBundle, pResourceBundle);
            ImportMode importMode = getImportMode(modelBundle, pResourceBundle);
            
            // The prototype keeps only portal-level content. Server items are imported once at
            // 385, and each portal clone must not re-import them.
            ExportBundle prototypeBundle = new ExportBundle(modelBundle);
            prototypeBundle.getServerPages().clear();
            prototypeBundle.getServerContainers().clear();
            prototypeBundle.getServerWidgets().clear();
            prototypeBundle.getContentItemRefs().clear();
            prototypeBundle.getTemplates().clear();
            prototypeBundle.getServerContentTypes().clear();
            prototypeBundle.getServerContentRepositories().clear();
            
            // Always done once, whether the bundle targets its own portals or the listed ones.
            importServerLevel(modelBundle);
            // With no target portals, the bundle's own portal data is imported as is. With target
            // portals, each existing one gets its own copy.
            if(pPortalsToAddTo.length>0){
            
                for(String portalToAddTo:pPortalsToAddTo){
                    // Missing target portals are skipped silently here. They are reported in the
                    // list returned further down.
                    if(portalExists(portalToAddTo)){
                        // A fresh copy is needed for each portal. The portal-level import clears
                        // lists such as portals and rights as it consumes them, so a reused bundle
                        // would bring nothing to the second portal.
                        ExportBundle cloned = new ExportBundle(prototypeBundle);
                        cloned.setOverrideContextItemName(portalToAddTo);
                        importPortalLevel(cloned);
                    }
                }
            
            }else{
                importPortalLevel(modelBundle);
            }
           
            // Resources are written after the whole model exists, because applying import tags
            // looks up the bundle's items.
            if (importMode == ImportMode.MODEL_AND_RESOURCES_IMPORT) {
                importResources(modelBundle, pResourceBundle);
            }else if(importMode == ImportMode.CONTENTTYPE_IMPORT) {
                // Each content type is first attached to every shared content repository, and then
                // its resources are written.
                importUnderContentRepository(modelBundle.getServerContentTypes());
                importContentTypes(modelBundle,pResourceBundle);
            }

            if (importMode == ImportMode.MODEL_ONLY_IMPORT 
                    || importMode == ImportMode.MODEL_AND_RESOURCES_IMPORT
                || importMode == ImportMode.CONTENTTYPE_IMPORT) {
               // Widgets, containers and content types imported at server level are offered to
               // every target portal's catalog. The returned names are the target portals that do
               // not exist. For PORTAL_IMPORT this is skipped and an empty list is returned.
               return (addServerCatalogItemsToPortalCatalog(
                                        ListUtils
                                                .union(ListUtils.union(modelBundle.getServerWidgets(),
                                                        modelBundle.getServerContainers()), modelBundle.getServerContentTypes()), 
                                        pPortalsToAddTo));
            }
        } catch (ResourceWriteException e) {
            // Only resource-write failures are converted here. ImportException and validation
            // failures propagate unchanged and roll back the transaction.
            throw new ImportException(e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    private ImportMode getImportMode(final ExportBundle pModelBundle, final File pResourceBundle) {
        ImportMode importMode = null;
        // Precedence matters. Any portal in the bundle makes it a portal import, even when content
        // types or a resource file are present. Content types win over a present resource file.
        if (pModelBundle.getPortals().size() > 0) {
            importMode = ImportMode.PORTAL_IMPORT;
        } else if (pModelBundle.getServerContentTypes() != null && pModelBundle.getServerContentTypes().size() > 0) {
            importMode = ImportMode.CONTENTTYPE_IMPORT;
        } else if (pResourceBundle.exists()) {
            importMode = ImportMode.MODEL_AND_RESOURCES_IMPORT;
        } else {
            importMode = ImportMode.MODEL_ONLY_IMPORT;
        }
        return importMode;
    }
    
    private void importUnderContentRepository(final List<ContentType> contentTypes) throws ImportException {
        //Import under ContentRepository
        Filter filter = new Filter();
        // Selects only server catalog items whose type is content repository.
        filter.addFilterDefinition(new FieldFilterDefinition<String>("type", 
                FilterDefinition.ComparisonParameter.EQUALS, ContentRepository.ITEM_TYPE.name()));
        
        try {
            List<Item> sharedRepositories = serverCatalogBusinessProcess
                    .getServerCatalogItems(filter, new Sorter());
            for(Item repository:sharedRepositories){
                for(ContentType contentType: contentTypes) {
                    // Every content type goes under every repository. For example, 2 types and 3
                    // repositories give 6 child items.
                    addItemToContentRepository(repository.getName(), contentType);
                }
            }
        } catch (FoundationException e) {
            // A failure to list repositories is logged at debug level and swallowed. The content
            // types are then simply not attached, and the import carries on.
            LOGGER.debug("error occured while fetching content Repositories item",e.getCause());
        }
    }

    private ExportBundle createExportBundle(final File pPortalServerBundle, final File pResourceBundle)
        throws ResourceWriteException {
        ExportBundle exportBundle;
        if (pPortalServerBundle.exists()) {

            // The cast assumes the file's root element maps to ExportBundle.
            exportBundle = (ExportBundle) unmarshaller.unmarshal(new StreamSource(pPortalServerBundle));

        } else {
            // Only widget definition data is extracted, so a bundle built this way holds exactly
            // one widget.
            WidgetDefinitionData widgetDefinitionData = resourceWriter.extractWidgetDefinitionData(pResourceBundle);
            exportBundle = createDefaultExportBundle(widgetDefinitionData);
        }
        return exportBundle;
    }

    private void validateExportBundle(final ExportBundle pExportBundle, final File pResourceBundle) throws ImportValidatorException {
        // Bundles that come with a resource file are checked against that file. Without one, the
        // model alone is checked. Either invalid result aborts with the validator response
        // attached.
        if (pResourceBundle.exists()) {
            ImportValidatorResponse validateResponse;
            try {
                validateResponse = itemImportValidator.validate(pExportBundle, pResourceBundle);
            } catch (IOException e) {
                LOGGER.warn(LogEvents.WARN.WIDGET_IMPORT_FAILED, e.getMessage(), e);
                throw new ImportValidatorException(e.getMessage(), e);
            }
            if (!validateResponse.isValid()){
                LOGGER.warn(LogEvents.WARN.WIDGET_IMPORT_FAILED, "Resources could not be resolved");
                throw new ImportValidatorException("Resources could not be resolved",validateResponse);
            }
        }else {
            ImportValidatorResponse validateResponse = importValidator.validate(pExportBundle);
            if (!validateResponse.isValid()){
                throw new ImportValidatorException("Resources could not be resolved",validateResponse);
            }
        }
    }

    @Override
    public void setResourceLoader(final ResourceLoader pResourceLoader) {
        resourceLoader = pResourceLoader;
    }

    /**
     * Adds existing item (container, widget, page) to the portal catalog.
     *
     * @param portalName
     *            the portal name to add to
     * @param item
     *            the item to be added
     * @throws ImportException
     *             if import fails
     */
    private void addItemToPortalCatalog(final String portalName, final Item item) throws ImportException {

        try {
            // Requires a public no-argument constructor on the item's class. Only the name and
            // extended name are copied, so the catalog entry extends the server item instead of
            // duplicating its properties.
            Item itemToPost = item.getClass().newInstance();
            itemToPost.setName(item.getName());
            itemToPost.setExtendedItemName(item.getName());
            Catalog catalogToPost = new Catalog();
            catalogToPost.add(itemToPost);

            // The portal name may arrive URL-encoded. For example, "my%20portal" becomes "my
            // portal".
            String decodedPortalName = URLDecoder.decode(portalName, "UTF-8");

            try {
                // The lookup serves only as an existence test. An entry already in the portal
                // catalog is left untouched, not updated.
                portalCatalogBusinessProcess.get(decodedPortalName, item.getName());
                LOGGER.debug("Item {} already exists in portal {}", item.getName(), decodedPortalName);
            } catch (ItemNotFoundException e) {
                LOGGER.info("Adding item {} to portal {}", item.getName(), decodedPortalName);
                // Reached only through ItemNotFoundException. Any other FoundationException from
                // the lookup aborts the import.
                portalCatalogBusinessProcess.save(decodedPortalName, catalogToPost);
              
            }
            
        } catch (InstantiationException e) {
            throw new ImportException("Error creating item clone", e);
        } catch (IllegalAccessException e) {
            throw new ImportException("Error creating item clone", e);
        } catch (UnsupportedEncodingException e) {
            throw new ImportException("UTF-8 encoding is not supported on the platform", e);
        } catch (FoundationException e) {
            throw new ImportException("Error creating " + item.getName() + " in portal " + portalName, e);
        }
    }
    
    /**
     * Adds item to a contentRepository.
     *
     * @param parentName
     *            name of contentRepository to add to
     * @param item
     *            the contentType item to be added
     * @throws ImportException
     *             if import fails
     */
    private void addItemToContentRepository(final String  parentName, final ContentType item)
            throws ImportException {

        try {
            Item itemToPost = item.getClass().newInstance();
            // The repository name is appended so the same type can live under several
            // repositories. For example, type "article" under "repo1" becomes "article_repo1".
            itemToPost.setName(item.getName()  + "_" + parentName);
            itemToPost.setExtendedItemName(item.getName());
            itemToPost.setParentItemName(parentName);

            try {
                // An existing child with that name is kept as is, so repeated imports do not fail
                // or duplicate.
                serverCatalogBusinessProcess.get(itemToPost.getName());
                LOGGER.debug("Item {} already exists as child of content Repository {}",
                        itemToPost.getName(), parentName);
            } catch (ItemNotFoundException e) {
                LOGGER.info("Adding item {} to contentRepository {}", itemToPost.getName(), parentName);
                serverCatalogBusinessProcess.save(itemToPost);
              
            }
            
        } catch (InstantiationException e) {
            throw new ImportException("Error creating item clone", e);
        } catch (IllegalAccessException e) {
            throw new ImportException("Error creating item clone", e);
        } catch (FoundationException e) {
            throw new ImportException("Error creating item under contentRepository " 
                                                + parentName, e);
        }
    }

    /**
     * Adds a property to the widget, unless the widget already has it.
     *
     * @param wgt
     *            The widget
     * @param propName
     *            The property's name
     * @param value
     *            The property's value
     */
    private void addProperty(final Widget wgt, final String propName, final BasePropertyValue<?> value) {

        // Existing properties always win. Values already taken from the index HTML preferences at
        // 654 are never overwritten by the defaults added after it.
        if (!wgt.getPropertyKeys().contains(propName)) {
            PropertyDefinition propertyDefinition = new PropertyDefinition(propName, value);
            wgt.setProperty(propertyDefinition);
        }
    }

    /**
     * Adds server catalog items to the specified portal's catalog.
     *
     * @param serverItems
     *            The items to add to the catalog
     * @param portalsToAddTo
     *            Portals to add the items to
     * @return A list of portals which do not exist on the server and thus cannot
     *         be added to
     * @throws ImportException
     *             In case of error during import
     */
    private <T extends Item> List<String> addServerCatalogItemsToPortalCatalog(final List<T> serverItems,
            final String[] portalsToAddTo)
            throws ImportException {

        // Sized for the worst case, where every target portal is missing.
        List<String> missingPortals = new ArrayList<String>(portalsToAddTo.length);

        for (String portalToAddTo : portalsToAddTo) {
            // Existence is checked with the name as given, while addItemToPortalCatalog decodes it
            // before use.
            if (portalExists(portalToAddTo)) {
                for (T item : serverItems) {
                    LOGGER.debug("Adding {} to {}", item.getName(), portalToAddTo);
                    addItemToPortalCatalog(portalToAddTo, item);
                }
            } else {
                LOGGER.info("Portal {} not found, skipping", portalToAddTo);
                missingPortals.add(portalToAddTo);
            }
        }
        return missingPortals;
    }

    /**
     * Creates a default import bundle containing a single deployed widget
     * built from the given widget definition data, with default properties.
     *
     * @param widgetDefinitionData
     *            The widget definition data extracted from the resources
     * @return The import bundle
     */

    @SuppressWarnings("deprecation")
    private ExportBundle createDefaultExportBundle(final WidgetDefinitionData widgetDefinitionData) {
        ExportBundle bundle = new ExportBundle();
        // One UUID is used for both the bundle id and the bundle name.
        String uuid = uuidGenerationService.getRandomUUID();
        bundle.setBundleId(uuid);
        bundle.setBundleName(uuid);

        Widget widget = new Widget();
        // The widget is placed in the server context, so it is imported as a server catalog item.
        widget.setContextItemName("[BBHOST]");

        // The widget name comes from the folder holding the index HTML. See
        // getNameFromIndexHtmlPath.
        String widgetName = getNameFromIndexHtmlPath(widgetDefinitionData.getIndexPath());
        widget.setName(widgetName);
        widget.setUuid(uuidGenerationService.getRandomUUID());
        // The widget is marked deployed at once, so it is usable without a separate deploy step.
        widget.setState(State.DEPLOYED);
        bundle.addItem(widget);

        // The source path is stored relative to the context root placeholder, not as an absolute
        // URL.
        addProperty(widget, "src", new StringPropertyValue("$(contextRoot)/"
                + widgetDefinitionData.getIndexPath()));

        InputStream input = new ByteArrayInputStream(widgetDefinitionData.getIndexHtmlBytes());
        // Preferences read from the index HTML are applied before the defaults, so they take
        // priority.
        widgetBusinessProcess.copyWidgetPreferences(widget, input);
        addProperty(widget, "title", new StringPropertyValue(widgetName));
        addProperty(widget, "order", new DoublePropertyValue(0D));
        addProperty(widget, "area", new StringPropertyValue("0"));
        addProperty(widget, "TemplateName", new StringPropertyValue("Standard_Widget"));
        // Set default values for widgetChrome and thumbnailUrl
        addProperty(widget, "widgetChrome", new StringPropertyValue(
                "$(contextRoot)/static/backbase.com.2012.aurora/html/chromes/widget_default.html"));
        addProperty(widget, "thumbnailUrl", new StringPropertyValue(
                "$(contextRoot)/static/backbase.com.2012.aurora/media/icons/icons-pmwidgets_bbwidget.png"));

        return bundle;
    }

    /**
     * Creates the portal in the database.
     *
     * @param pPortal
     *            The portal to be persisted into the database
     * @throws ImportException
     *             In case of error during import
     */
    private void createPortal(final Portal pPortal) throws ImportException {
        try {
            portalBusinessService.createPortal(pPortal);
            LOGGER.debug("Created portal " + pPortal.getName());
        } catch (FoundationException e) {
            throw new ImportException("Couldn't create portal " + pPortal.getName(), e);
        }
    }

    /**
     * Creates the specified portal catalog item, or updates it if it already
     * exists.
     *
     * @param pItem
     *            The item to create or update
     * @throws ImportException
     *             In case of error creating portal catalog item
     */
    private void createPortalCatalogItem(final Item pItem) throws ImportException {
        LOGGER.debug("Attempting to create portal catalog item " + pItem.getName() + " for context "
                + pItem.getContextItemName());

        // The existence check bypasses security, so items the importing user cannot see are still
        // updated rather than created twice.
        if (unsecuredItemDao.exists(pItem.getContextItemName(), pItem.getName())) {
            //item already exists, update
            try {
                portalCatalogBusinessProcess.update(pItem.getContextItemName(), pItem.getName(), pItem);
                LOGGER.debug("Updated portal catalog item " + pItem.getName() + ", portal "
                        + pItem.getContextItemName());
            } catch (FoundationException fe) {
                throw new ImportException("Error updating catalog item " + pItem.getName() + " for portal "
                        + pItem.getContextItemName(), fe);
            }
        } else {
            //item non existent, create
            Catalog catalog = new Catalog();
            catalog.add(pItem);
            try {
                portalCatalogBusinessProcess.save(pItem.getContextItemName(), catalog);
                LOGGER.debug("Created portal catalog item " + pItem.getName() + ", portal "
                        + pItem.getContextItemName());
            } catch (FoundationException fe) {
                throw new ImportException("Error creating catalog item " + pItem.getName() + " for portal "
                        + pItem.getContextItemName(), fe);
            }
        }
        LOGGER.debug("Created portal catalog item " + pItem.getName() + " for context "
                + pItem.getContextItemName());
    }

    /**
     * Imports the portal's catalog items, after setting their state to
     * assigned. Creates or updates pages, containers, widgets, content
     * repositories and content types.<br>
     * Before creating the portal's catalog items, deletes the existing portal
     * catalog items which aren't present in the import bundle.
     *
     * @param pExportBundle
     *            The export bundle
     * @throws ImportException
     *             In case of error during import
     */
    private void createPortalCatalogItems(final ExportBundle pExportBundle) throws ImportException {
        LOGGER.debug("Creating portal catalog items");

        // Obsolete children are removed before creating the new ones. Otherwise, children the
        // bundle dropped would stay attached to its pages and containers.
        deleteObsoletePortalCatalogChildren(pExportBundle);

        orderAndCreatePortalCatalogItems(pExportBundle.getPortalPages());
        orderAndCreatePortalCatalogItems(pExportBundle.getPortalContainers());
        orderAndCreatePortalCatalogItems(pExportBundle.getPortalWidgets());
        orderAndCreatePortalCatalogItems(pExportBundle.getPortalContentRepositories());
        orderAndCreatePortalCatalogItems(pExportBundle.getPortalContentTypes());
  
        LOGGER.debug("Finished creating portal catalog items");
    }

    /**
     * Order elements following hierarchy and create those portal catalog item.
     *
     * @param items The catalog items we want to create.
     * @throws ImportException
     *             In case of error creating a portal catalog item
     */
    private <T extends Item> void orderAndCreatePortalCatalogItems(final List<T> items) throws ImportException {
        for (T item : items) {
            // Every portal catalog item is imported in the assigned state, whatever state the
            // bundle recorded.
            item.setState(State.ASSIGNED);
        }
        // Items are ordered so that parents and extended items are created before the items that
        // refer to them.
        createPortalCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(items));
    }

    /**
     * Deletes the existing children of the bundle's portal pages and
     * containers that are not widgets or containers of the bundle.
     *
     * @param pExportBundle
     *            The bundle from which to retrieve model objects
     * @throws ImportException
     *             In case of error during import
     */
    @SuppressWarnings("unchecked")
    private void deleteObsoletePortalCatalogChildren(final ExportBundle pExportBundle)
            throws ImportException {
        // Only widget and container names count as kept. A child of any other kind is deleted even
        // if the bundle lists it among pages.
        Set<String> allPortalCatalogItems = new HashSet<String>();

        for (Widget widget : pExportBundle.getPortalWidgets()) {
            allPortalCatalogItems.add(widget.getName());
        }
        for (Container container : pExportBundle.getPortalContainers()) {
            allPortalCatalogItems.add(container.getName());
        }

        // Children are read from the untransformed global model, so the comparison uses stored
        // names rather than rendered ones.
        for (Item item : (List<Item>) ListUtils.union(pExportBundle.getPortalPages(),
                pExportBundle.getPortalContainers())) {
            List<Item> children = 
                (List<Item>) itemBusinessService.getUntransformedGlobalModelChildren(item.getContextItemName(),
                item.getName());
            
            for (Item child : children) {
                // Names are compared without their context. A child whose name matches a bundle
                // widget or container in any portal is kept.
                if (!allPortalCatalogItems.contains(child.getName())) {
                    try {
                        portalCatalogBusinessProcess.delete(child.getContextItemName(), child.getName());
                    } catch (FoundationException e) {
                        throw new ImportException("Error deleting " + child.getName(), e);
                    }
                }
            }
        }
    }

    /**
     * Creates portal catalog items in the database. These items need to be
     * ordered in increasing order of depth, otherwise the "parentItemName"
     * field won't have any meaning!
     *
     * @param pItems
     *            The items to be created
     * @throws ImportException
     *             In case of error creating portal catalog item
     */
    private <T extends Item> void createPortalCatalogItems(final List<T> pItems) throws ImportException {
        for (Item item : pItems) {
            createPortalCatalogItem(item);
            // Counted once per item, so large bundles flush periodically instead of holding every
            // entity in the session.
            flushAndClearSession();
        }
        // Clears the list it was given. Whether that empties the bundle's own list depends on the
        // ordering helper returning a new list or the same one.
        pItems.clear();
    }

    /**
     * Imports the portal's non-catalog items: pages, containers, widgets and
     * links.
     *
     * @param pExportBundle
     *            The export bundle
     * @throws ImportException
     *             In case of error during import
     */
    private void createPortalItems(final ExportBundle pExportBundle) throws ImportException {
        LOGGER.debug("Creating portal items");

        // the order of creation is important
        createPortalItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getPages()));
        createPortalItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getContainers()));
        createPortalItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getWidgets()));
        createPortalItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getLinks()));

        LOGGER.debug("Finished creating portal items");
    }

    /**
     * Creates the given items in the database, using the link service for
     * links and the item service otherwise. These items need to be ordered in
     * increasing order of depth, otherwise the "parentItemName" field won't
     * have any meaning!
     * If there exists an item with the same name and contextItemName , an update will be performed.
     *
     * @param pItems
     *            The items to be created
     * @throws ImportException
     *             In case of error creating item
     */
    private <T extends Item> void createPortalItems(final List<T> pItems) throws ImportException {
        for (Item item : pItems) {

            ItemBusinessService service;
            // Links go through the link service, which handles link-specific behaviour. Everything
            // else goes through the generic item service.
            if (item instanceof Link) {
                service = linkBusinessService;
            } else {
                service = itemBusinessService;
            }

            LOGGER.debug("Attempting to create portal item " + item.getName() + " for context "
                    + item.getContextItemName());

            // Same name in the same context means update, so running the same bundle twice updates
            // instead of failing on a duplicate.
            if (unsecuredItemDao.exists(item.getContextItemName(), item.getName())) {
                //item already exists, update
                try {
                    service.updateItem(item.getContextItemName(), item.getName(), item);
                    LOGGER.debug("Updated portal item " + item.getName() + " in portal "
                            + item.getContextItemName());
                } catch (FoundationException fe) {
                    throw new ImportException("Error updating item " + item.getName() + " in portal "
                            + item.getContextItemName(), fe);
                }
            } else {
                //item non-existent, create
                try {
                    service.createItem(item.getContextItemName(), item);
                    LOGGER.debug("Created portal item " + item.getName() + " in portal "
                            + item.getContextItemName());
                } catch (FoundationException fe) {
                    throw new ImportException("Error creating item " + item.getName() + " in portal "
                            + item.getContextItemName(), fe);
                }
            }
            LOGGER.debug("Created portal item " + item.getName() + " for context "
                    + item.getContextItemName());
            // Flushes only after the create or update has succeeded. A failure before it rolls
            // back the whole transaction.
            flushAndClearSession();
        }
        pItems.clear();
    }

    /**
     * Creates the portals of this import bundle, deleting them if they already
     * exist in the database.
     *
     * @param portalList
     *            List of portals to create
     * @throws ImportException
     *             If there is an error creating or deleting a portal
     */
    private void createPortals(final List<Portal> portalList) throws ImportException {
        LOGGER.debug("Creating portals");
        for (Portal portal : portalList) {
            // An existing portal with the same name is deleted and recreated, not merged. Anything
            // in it that the bundle lacks is lost.
            deleteExistingPortal(portal);
            createPortal(portal);
        }
        LOGGER.debug("Finished creating portals");
        // The bundle's portal list is emptied once consumed.
        portalList.clear();
    }

    /**
     * Deletes, if it exists, the portal having the same name as the portal
     * provided as parameter.
     *
     * @param pPortal
     *            The portal to find existing portal against
     * @throws ImportException
     *             In case of error during import
     */
    private void deleteExistingPortal(final Portal pPortal) throws ImportException {
        if (portalExists(pPortal.getName())) {
            try {
                portalBusinessService.deletePortal(pPortal.getName());
                // Flushed right after deletion so the delete reaches the database before a portal
                // with the same name is inserted.
                flushAndClearSession();
                LOGGER.debug("Deleted portal " + pPortal.getName());
            } catch (ItemLockedException ile) {
                // A lock is reported with a fixed message key that callers can match on, instead
                // of the underlying text.
                throw new ImportException("ERROR_IMPORT_ITEM_LOCKED", ile);
            } catch (FoundationException e) {
                throw new ImportException("Error when deleting portal " + pPortal.getName() + " reason: "
                        + e.getMessage(), e);
            }
        }
    }

    private void flushAndClearSession() {
        // going to flush and clear the session periodically
        flushSessionCounter++;
        // The counter must exceed 100, so a flush happens on every 101st call. Clearing the
        // session detaches every entity loaded so far, so no code may rely on a previously loaded
        // entity after this call.
        if (flushSessionCounter > FLUSH_SESSION_COUNT) {
            sessionFactory.getCurrentSession().flush();
            sessionFactory.getCurrentSession().clear();
            flushSessionCounter = 0;
        }
    }

    /**
     * Attempts to retrieve a potential widget name from the given index HTML
     * path. Uses the folder where the index HTML is stored as the widget name.
     * If the path contains no folder, will return "widget-noName" as the widget
     * name.
     *
     * @param indexHtmlPath
     *            The full path of the widget's index HTML file
     * @return The string representing the widget name
     */
    private String getNameFromIndexHtmlPath(final String indexHtmlPath) {
        String widgetRootFolderPath = "";
        String widgetName = "widget-noName";

        // An index at position 0 or no slash gives the default name. For example, "index.html" and
        // "/index.html" give "widget-noName", "foo/index.html" gives "foo", and
        // "widgets/foo/index.html" gives "foo".
        if (indexHtmlPath.lastIndexOf('/') > 0) {
            widgetRootFolderPath = indexHtmlPath.substring(0, indexHtmlPath.lastIndexOf('/'));
            //check if there are more 'folders' in the path
            if (widgetRootFolderPath.lastIndexOf('/') > 0) {
                widgetName = widgetRootFolderPath.substring(widgetRootFolderPath.lastIndexOf('/') + 1);
            } else { // it is a single folder name
                widgetName = widgetRootFolderPath;
            }
        }
        return widgetName;
    }

    /**
     * Creates the import bundle's groups in the database, if they don't exist
     * already.
     *
     * @param pGroups
     *            List of groups to create
     * @throws ImportException
     *             In case of error during import
     */
    private void importGroups(final List<Group> pGroups) throws ImportException {
        for (Group group : pGroups) {
            // The id is cleared so that a newly created group gets a fresh id from the server
            // instead of the id it had where it was exported.
            group.setId(null);
            try {
                // An existing group with the same name is skipped, not updated.
                groupBusinessService.getGroup(group.getName());
                LOGGER.debug("Skipping group " + group.getName() + " because it already exists");
            } catch (ItemNotFoundException e) { //group doesn't exist, create
                try {
                    groupBusinessService.createGroup(group);
                    LOGGER.debug("Created group " + group.getName());
                } catch (FoundationException fe) {
                    throw new ImportException("Error creating group " + group.getName(), fe);
                }
            }
            flushAndClearSession();
        }
        pGroups.clear();
    }

    /**
     * Imports the items of the bundle into the "global" model of the server:
     * templates, pages, containers, widgets, content types, content
     * repositories.<br>
     * If the server already contains a global item having the same name, the
     * latter is updated. Missing server global items are created.
     *
     * @param pExportBundle
     *            The export bundle
     * @throws ImportException
     *             In case of error during import
     */
    private void importServerCatalogItems(final ExportBundle pExportBundle) throws ImportException {
        LOGGER.debug("Importing server catalog items");

        // Templates come first, because pages, containers and widgets refer to templates by name.
        importTemplates(pExportBundle.getTemplates());

        // The type order matters: pages, containers, widgets, content types, then repositories.
        // Within each type, parents come before children.
        importServerCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getServerPages()));
        importServerCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getServerContainers()));
        importServerCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getServerWidgets()));
        importServerCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getServerContentTypes()));
        importServerCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getServerContentRepositories()));

        LOGGER.debug("Finished importing server catalog items");
    }

    /**
     * Creates specified server catalog items. If the server already contains a
     * global item having the same name, the latter is updated. Missing server
     * global items are created.
     *
     * @param pItems
     *            The items to be created
     * @throws ImportException
     *             In case of error during import
     */
    private <T extends Item> void importServerCatalogItems(final List<T> pItems) throws ImportException {
        LOGGER.debug("Importing list of server catalog items");
        for (Item item : pItems) {

            LOGGER.debug("Attempting to create server catalog item " + item.getName() + " for context "
                    + item.getContextItemName());
            //insert or update
            if (unsecuredItemDao.exists("[BBHOST]", item.getName())) {
                LOGGER.debug("Existing item " + item.getName() + " was found");
                try {
                    // Done before the update so that properties missing from the bundle are
                    // removed, not left over from the stored version.
                    flagPropertyDefinitionsToBeDeleted(item, "[BBHOST]");
                    serverCatalogBusinessProcess.update(item.getName(), item);
                    LOGGER.debug("Updated item " + item.getName());
                } catch (FoundationException e) {
                    throw new ImportException("Error updating item " + item.getName(), e);
                }
            } else {
                LOGGER.debug("No existing item was found for item " + item.getName());
                try {
                    serverCatalogBusinessProcess.save(item);
                    LOGGER.debug("Created item " + item.getName() + ", context " + item.getContextItemName());
                } catch (FoundationException fe) {
                    throw new ImportException("Error creating server catalog item " + item.getName(), fe);
                }
            }
            LOGGER.debug("Created server catalog item " + item.getName() + " for context "
                + item.getContextItemName());
            flushAndClearSession();
        }
        LOGGER.debug("Finished importing list of server catalog items");
        pItems.clear();
    }

    /**
     * Flag the propertyDefinitions to be deleted by setting the markedForDeletion field.
     * 
     * @param delta
     *            - the delta Item to be imported
     * @param portalName
     *            - the name of the portal to retrieve the original Item from
     * @throws ItemNotFoundException
     *             - it the original Item could not be found
     */
    private void flagPropertyDefinitionsToBeDeleted(final Item delta, final String portalName)
            throws ItemNotFoundException {
        // Example: the stored item has a, b and c, and the bundle item has a and b. Then c is
        // added to the bundle item with only its name set and marked for deletion.
        Item original = itemBusinessService.getUntransformedItem(portalName, delta.getName());
        // Throws ItemNotFoundException if the item vanished after the existence check. The caller
        // turns that into an ImportException.
        Map<String, PropertyDefinition> originalPropertyMap = original.getPropertyDefinitions();
        Map<String, PropertyDefinition> deltaPropertyMap = delta.getPropertyDefinitions();
        Map<String, PropertyDefinition> deltaDeletionAdditions = new HashMap<String, PropertyDefinition>();

        for (Map.Entry<String, PropertyDefinition> originalPropertyEntry : originalPropertyMap.entrySet()) {
            String originalPropertyName = originalPropertyEntry.getKey();
            if (!deltaPropertyMap.containsKey(originalPropertyName)) {
                PropertyDefinition deltaPropertyDefinition = new PropertyDefinition();
                PropertyDefinition originalPropertyDefinition = originalPropertyEntry.getValue();
                deltaPropertyDefinition.setName(originalPropertyDefinition.getName());
                deltaPropertyDefinition.setMarkedForDeletion(true);
                deltaDeletionAdditions.put(deltaPropertyDefinition.getName(), deltaPropertyDefinition);
            }
        }

        // Writes into the map taken from the bundle item, so the marked entries travel with the
        // update that follows.
        deltaPropertyMap.putAll(deltaDeletionAdditions);
    }

    /**
     * Creates the bundle's templates in the database. If they already exist,
     * updates them with the template coming from the bundle.
     *
     * @param pTemplates
     *            List of templates to import
     * @throws ImportException
     *             In case of error during import
     */
    private void importTemplates(final List<Template> pTemplates) throws ImportException {
        for (Template template : pTemplates) {
            // Templates are checked in their own context, not in "[BBHOST]".
            if (unsecuredItemDao.exists(template.getContextItemName(), template.getName())) { //update
                try {
                    templateBusinessService.updateItem(template.getContextItemName(), template.getName(),
                            template);
                } catch (FoundationException e) {
                    throw new ImportException("Error updating existing template " + template.getName(), e);
                }
            } else {
                try {
                    templateBusinessService.createItem(template.getContextItemName(), template);
                } catch (FoundationException fe) {
                    throw new ImportException("Error creating template " + template.getName(), fe);
                }
            }
        }
        // The bundle's template list is emptied once consumed.
        pTemplates.clear();
    }

    /**
     * Imports the resources of the resource bundle through the resource
     * writer, applies import tags and invalidates the relevant caches.
     *
     * @param exportBundle
     *            The export bundle to import
     * @param resourceBundle
     *            The resource bundle from which to try and retrieve resources
     * @throws ImportException
     *             In case of error during import
     */
    void importResources(final ExportBundle exportBundle, final File resourceBundle)
            throws ImportException {
        LOGGER.debug("importResources({},{})", exportBundle.getBundleId(), resourceBundle.getAbsolutePath());
        try {
            Map<String, String> params = new HashMap<String, String>();

            // The backup path comes from the first widget's root folder. Only when there is no
            // widget does it come from the first container's config path.
            params.put("pathToBackUp", computeRelativeRoot(getFirst(exportBundle.getServerWidgets()),
                    getFirst(exportBundle.getServerContainers())));

            // Resources are written only after the model import above. The zip's entries are
            // handled by the resource writer.
            resourceWriter.handleZip(resourceBundle, params);

            // once all resources imported, apply tag
            try {
                // Tags are applied only once every resource has been written. The writer's class
                // identifies the tag.
                importTagHelper.applyTagToBundleItems(exportBundle, resourceWriter.getClass());
            } catch (ItemNotFoundException e) {
                throw new ImportException("Import tags could not be applied.", e);
            }

            // evict caches
            invalidateRelevantCaches();

        } catch (ResourceWriteException e) {
            LOGGER.warn(LogEvents.WARN.WIDGET_IMPORT_FAILED, e.getMessage(), e);
            throw new ImportException(e.getMessage(), e);
        }
    }


    private void importContentTypes(final ExportBundle exportBundle, final File contentTypesBundle)
            throws ImportException{
        LOGGER.debug("importContentTypes({},{})",
                exportBundle.getBundleId(),
                contentTypesBundle.getAbsolutePath());
        try {
            Map<String,String> params =  new HashMap<String,String>();
            // Safe to index 0 only because CONTENTTYPE_IMPORT is chosen when the list is
            // non-empty. Only the first type's definition name is passed, even if the bundle holds
            // several.
            params.put("typeDefinitionName",exportBundle
                    .getServerContentTypes()
                    .get(0)
                    .getTypeDefNameProperty());

            contentTypesResourceWriter.handleZip(contentTypesBundle, params);

            try {
                // Tags are keyed by the general resource writer's class, not the content-type
                // writer's, so both import paths tag items the same way.
                importTagHelper.applyTagToBundleItems(exportBundle, resourceWriter.getClass());
            } catch (ItemNotFoundException exception) {
                throw new ImportException("Import tags could not be applied.",exception);
            }
            invalidateRelevantCaches();
        } catch (ResourceWriteException exception) {
            LOGGER.warn(LogEvents.WARN.CONTENTTYPE_IMPORT_FAILED,exception.getMessage(),exception);
            throw new ImportException(exception.getMessage(),exception);
        }
    }

    private String computeRelativeRoot(final Widget w, final Container c) {

        String relativeroot = null;

        // A widget takes precedence over a container. With neither, the result is null.
        if (w != null) {
            relativeroot = FoundationUrlUtils.stripContextRoot(w.getRootFolder());
        } else {
            if (c != null) {
                BasePropertyValue<?> prop = c.getProperty("config");
                // The config property's internal value is expected to be a String. An empty or
                // null value leaves the result null.
                String val = prop.getInternalValue();
                if (val != null && !val.equals("")) {
                    // The trailing "/config.xml" is removed, so the root is the folder holding the
                    // container's config file.
                    relativeroot = FoundationUrlUtils.stripContextRoot(val).replaceFirst("/config.xml$", "");
                }
            }
        }
        return relativeroot;
    }

    /**
     * Invalidate the caches that might be polluted.
     */
    private void invalidateRelevantCaches() {
        for (Cache cache : cachesToInvalidate) {
            cache.clear();
        }
    }

    /**
     * Overrides the import bundle's portal context item name, portal item
     * names and the context item names of its rights, and maps identities.
     *
     * @param pExportBundle
     *            The import bundle
     */
    private void overrideContext(final ExportBundle pExportBundle) {
        // Order matters. Portal names are overridden before the rights, because rights are
        // remapped using the names returned here. Identities are mapped last.
        ImportExportHelper.overrideContextItemName(pExportBundle);
        List<String> overriddenPortalNames = ImportExportHelper.overridePortalItemNames(pExportBundle);
        ImportExportHelper.overrideContextItemNameForRights(pExportBundle, overriddenPortalNames);
        ImportExportHelper.mapIdentities(pExportBundle);
    }

    /**
     * Checks if a portal with a given name exists on the server.
     *
     * @param portalName
     *            The name of the portal to check
     *
     * @return True if a portal with the given name exists
     */
    private boolean portalExists(final String portalName) {
        // Portals are items in the "[BBHOST]" context. The check bypasses security, so a portal
        // invisible to the current user still counts as existing.
        return unsecuredItemDao.exists("[BBHOST]", portalName);
    }

    /**
     * Reads and unmarshalls import bundle from filesystem.
     *
     * @param fileName
     *            The file name of the import bundle
     * @return The import bundle read from filesystem
     * @throws IOException
     *             If the file cannot be read
     * @throws UnmarshallingFailureException
     *             If the file cannot be unmarshalled
     */
    private ExportBundle readExportBundle(final String fileName) throws IOException {
        // The location is the import directory plus the file name, resolved through the Spring
        // resource loader. It can therefore name a classpath or file resource.
        String location = applicationConfiguration.getImportDirectory() + File.separator + fileName;

        Resource itemResource = resourceLoader.getResource(location);

        ExportBundle exportBundle = null;

        InputStream inputStream = null;
        try {
            inputStream = itemResource.getInputStream();
            exportBundle = (ExportBundle) unmarshaller.unmarshal(new StreamSource(inputStream));
        } catch (UnmarshallingFailureException ufe) { //protect loss of info
            throw new UnmarshallingFailureException("Failed to unmarshall file: " + location, ufe);
        } finally {
            // The stream is closed on both success and failure. A close error surfaces as an
            // IOException.
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return exportBundle;
    }

    /**
     * Sets rights on the server for the given items.
     *
     * @param pRights
     *            The rights and corresponding item names to update rights for
     * @throws ImportException
     *             In case of error during import
     */
    private void updateRights(final List<BundleRight> pRights) throws ImportException {
        LOGGER.debug("Updating rights for items");
        for (BundleRight bundleRight : pRights) {
            List<Right<? extends Sid>> rights = bundleRight.getRights();
            try {
                // Rights are applied by context, name and type, so a right for an item that was
                // not imported makes the whole import fail.
                ImportExportHelper.updateRightsForItem(bundleRight.getContextItemName(),
                        bundleRight.getItemName(), bundleRight.getItemType(), rights, itemBusinessService);
            } catch (FoundationException e) {
                throw new ImportException("Could not update rights for item " + bundleRight.getItemName()
                        + " in portal " + bundleRight.getContextItemName(), e);
            }
            flushAndClearSession();
        }
        LOGGER.debug("Finished updating rights for items");
        // The bundle's rights list is emptied once consumed.
        pRights.clear();
    }

    private static final <T> T getFirst(final List<T> items) {
        T foundItem = null;
        // Returns null for a null or empty list, so computeRelativeRoot can fall back to the
        // container.
        if( items != null && items.size() > 0) {
            foundItem = items.get(0);
        }
        return foundItem;
    }

}
