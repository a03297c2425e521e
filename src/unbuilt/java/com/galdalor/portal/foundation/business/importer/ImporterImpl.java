package com.galdalor.portal.foundation.business.importer;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.process.GroupBusinessProcess;
import com.galdalor.portal.foundation.business.process.PortalCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.process.ServerCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.process.UserBusinessProcess;
import com.galdalor.portal.foundation.business.process.WidgetBusinessProcess;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.GroupBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.business.service.UserBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.model.Users;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.foundation.security.Rights;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.UnmarshallingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Imports the portal, catalog, and/or group specific data information for the
 * Foundation.
 */
@Component("importer")
public class ImporterImpl implements Importer, ResourceLoaderAware {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ImporterImpl.class);

    /**
     * Initial flag given to each server template, container and widget in readImportMetadata, so
     * by default importItemLists skips all of them until a flag is set to true.
     */
    private static final boolean IMPORT_SERVER_ITEMS_DEFAULT = false;

    /**
     * Suffix a resolved widget source must end with for its preferences to be read from the
     * classpath during a command-line import; other sources copy nothing on that path.
     */
    private static final String TOKEN = ".html";

    /**
     * Number of imported items after which the ACL cache is cleared; flushAclCache clears it when
     * the counter exceeds this value, that is on the 101st item since the last clear.
     */
    private static final int FLUSH_ACL_COUNT = 100;
    
    /**
     * Counts items passed through importItem since the last ACL cache clear; startImport does not
     * reset it, so the count carries over between imports on this instance.
     */
    private int flushAclCacheCounter;

    /**
     * Shared by every FileUtils reader created here, so the metadata file and all data files are
     * unmarshalled with the same unmarshaller.
     */
    private Unmarshaller importUnmarshaller;

    private final GroupBusinessService groupBusinessService;

    private final UserBusinessService userBusinessService;

    private final ServerCatalogBusinessProcess serverCatalogBusinessProcess;

    private final PortalCatalogBusinessProcess portalCatalogBusinessProcess;

    private final PortalBusinessService portalBusinessService;

    private final ItemBusinessService<Page> pageItemBusinessService;

    private final ItemBusinessService<Container> containerItemBusinessService;

    private final ItemBusinessService<Widget> widgetItemBusinessService;

    private final ItemBusinessService<Template> templateItemBusinessService;

    private final ItemBusinessService<ContentRepository> contentRepositoryBusinessService;

    private final LinkBusinessService linkBusinessService;

    private final WidgetBusinessProcess widgetBusinessProcess;

    private final ApplicationConfiguration applicationConfiguration;


    private final GroupBusinessProcess groupBusinessProcess;

    private final UserBusinessProcess userBusinessProcess;

    /**
     * Readers for catalog, portal and rights files, filled once in the constructor and looked up
     * by class; every other kind of file gets a new reader for each call.
     */
    private final Map<Class, ImporterImpl.FileUtils> fileUtilsMap = new HashMap<Class, ImporterImpl.FileUtils>();

    /**
     * Injected by Spring through setResourceLoader; every readFile call resolves its location with
     * it, so it has to be set before any import method runs.
     */
    private ResourceLoader resourceLoader;

    /**
     * Decides how widget preferences are copied; startImport sets it from the metadata before any
     * item is imported, and it keeps that value on the instance afterwards.
     */
    private boolean isCommandLineImport;

    /**
     * Its current session is flushed and cleared after each group, user and top-level item, so the
     * session does not build up every imported entity within the one transaction.
     */
    private final SessionFactory sessionFactory;

    /**
     * Used for the existence checks on server and portal items and for the name lookup that gives
     * state links their target UUID.
     */
    private final UnsecuredItemDao unsecuredItemDao;
    
    /**
     * Its cache is cleared by flushAclCache once the item counter passes FLUSH_ACL_COUNT.
     */
    private final FoundationAclService foundationAclService;

    /**
     * Constructor of the Importer.
     * 
     * @param pImportUnmarshaller
     *            to remarshall the files
     * @param pGroupBusinessService
     *            to call the groupservice
     * @param pPortalBusinessService
     *            to call the Portal Service
     * @param pPageItemBusinessService
     *            to do pageoperations
     * @param pContainerItemBusinessService
     *            to do containeroperations
     * @param pApplicationConfiguration
     *            to get some configuration information
     * @param pGroupBusinessProcess
     *            to call the GroupBusinessProcess
     * @param pUserBusinessProcess
     *            to call the UserBusinessProcess
     */
    @Autowired
    public ImporterImpl(
            @Qualifier("jaxb2ImportMarshaller") Unmarshaller pImportUnmarshaller,
            @Qualifier("groupService") GroupBusinessService pGroupBusinessService,
            @Qualifier("userService") UserBusinessService pUserBusinessService,
            @Qualifier("serverCatalogBusinessProcess") ServerCatalogBusinessProcess pServerCatalogBusinessProcess,
            @Qualifier("portalCatalogBusinessProcess") PortalCatalogBusinessProcess pPortalCatalogBusinessProcess,
            @Qualifier("portalBusinessService") PortalBusinessService pPortalBusinessService,
            @Qualifier("pageBusinessService") ItemBusinessService<Page> pPageItemBusinessService,
            @Qualifier("containerBusinessService") ItemBusinessService<Container> pContainerItemBusinessService,
            @Qualifier("widgetBusinessService") ItemBusinessService<Widget> pWidgetItemBusinessService,
            @Qualifier("templateBusinessService") ItemBusinessService<Template> pTemplateItemBusinessService,
            @Qualifier("contentRepositoryBusinessService") ItemBusinessService<ContentRepository> pContentRepositoryBusinessService,
            @Qualifier("linkBusinessService") LinkBusinessService pLinkBusinessService,
            @Qualifier("widgetBusinessProcess") WidgetBusinessProcess pWidgetBusinessProcess,
            @Qualifier("applicationConfiguration") ApplicationConfiguration pApplicationConfiguration,
            @Qualifier("groupBusinessProcess") GroupBusinessProcess pGroupBusinessProcess,
            @Qualifier("userBusinessProcess") UserBusinessProcess pUserBusinessProcess,
            @Qualifier("sessionFactory") SessionFactory pSessionFactory,
            @Qualifier("unsecuredItemDao") UnsecuredItemDao pUnsecuredItemDao,
            FoundationAclService pFoundationAclService) {
        // Only stores the injected collaborators; each qualifier selects a named Spring bean, and
        // the ACL service is resolved by type alone.
        importUnmarshaller = pImportUnmarshaller;
        groupBusinessService = pGroupBusinessService;
        userBusinessService = pUserBusinessService;
        serverCatalogBusinessProcess = pServerCatalogBusinessProcess;
        portalCatalogBusinessProcess = pPortalCatalogBusinessProcess;
        portalBusinessService = pPortalBusinessService;
        pageItemBusinessService = pPageItemBusinessService;
        containerItemBusinessService = pContainerItemBusinessService;
        widgetItemBusinessService = pWidgetItemBusinessService;
        templateItemBusinessService = pTemplateItemBusinessService;
        contentRepositoryBusinessService = pContentRepositoryBusinessService;
        linkBusinessService = pLinkBusinessService;
        widgetBusinessProcess = pWidgetBusinessProcess;
        applicationConfiguration = pApplicationConfiguration;
        groupBusinessProcess = pGroupBusinessProcess;
        userBusinessProcess = pUserBusinessProcess;
        sessionFactory = pSessionFactory;
        unsecuredItemDao = pUnsecuredItemDao;
        foundationAclService = pFoundationAclService;

        // The three registered readers are separate instances around the same unmarshaller; the
        // generic type only shapes the cast at each call site.
        FileUtils rightsFileUtils = getPortalFileUtils();
        FileUtils catalogFileUtils = getPortalFileUtils();
        FileUtils portalFileUtils = getPortalFileUtils();
        fileUtilsMap.put(Catalog.class, catalogFileUtils);
        fileUtilsMap.put(Portal.class, portalFileUtils);
        fileUtilsMap.put(Rights.class, rightsFileUtils);
    }

    /**
     * @return the importDirectory
     */
    private synchronized String getFilePath() {
        // Read from the configuration on every call, so each path built in readFile uses the
        // import directory configured at that moment.
        return applicationConfiguration.getImportDirectory();
    }

    /**
     * @return the importFileName
     */
    private synchronized String getMetaXmlFileName() {
        // Name of the metadata file, resolved relative to the import directory like every other
        // file.
        return applicationConfiguration.getImportFile();
    }

    /**
     * @return a file reader for the import metadata
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> FileUtils<T> getImportFileUtils() {
        return new FileUtils<T>(importUnmarshaller);
    }

    /**
     * @return a file reader for the portal data files
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> FileUtils<T> getPortalFileUtils() {
        return new FileUtils<T>(importUnmarshaller);
    }

    /**
     * Reads and merges the rights from the given rights files.
     * 
     * @param rightsFileNames the rights files to read
     * @return the merged rights, or null when no rights are to be applied
     * @throws IOException when a rights file cannot be read
     */
    private Rights retrieveRights(List<String> rightsFileNames) throws IOException {
        // Stays null when no list is given, which callers take as "leave rights untouched"; a
        // non-null list starts from an empty Rights and merges every file into it.
        Rights rights = null;
        if (rightsFileNames != null) {
            rights = new Rights();
            for (String rightsFileName : rightsFileNames) {
                // A blank name anywhere in the list throws away everything merged so far: for
                // ["a.xml", ""] the rights of a.xml are read, then dropped, and null is returned.
                if (StringUtils.hasText(rightsFileName)) {
                    FileUtils<Rights> rightsFileUtils = fileUtilsMap.get(Rights.class);
                    for (Right right : rightsFileUtils.readFile(rightsFileName, resourceLoader)) {
                        // Keeps the first occurrence of each right, so a right listed in two files
                        // is added once, by the equality Rights.contains applies.
                        if (!rights.contains(right)) {
                            rights.add(right);
                        }
                    }
                } else {
                    // if one rights file is not set import nothing
                    rights = null;
                    break;
                }
            }
        }
        return rights;
    }

    /**
     * Prepares the metadata for startImport: reads the metadata file, forces the section flags on,
     * and attaches per-item flags to the catalog and server item entries.
     */
    @Override
    public synchronized ImportMetaData readImportMetadata() throws IOException, FoundationException {
        FileUtils<ImportMetaData> importMetaDataFileUtils = getImportFileUtils();
        ImportMetaData importMetaData;
        try {
            LOGGER.info("Reading metadata file {}.", getMetaXmlFileName());
            // Only an IOException from this metadata read is wrapped in an unchecked
            // FoundationRuntimeException naming the full path; catalog read errors below propagate
            // as IOException, and server item file errors are wrapped in
            // extractServerItemsMetaData.
            importMetaData = importMetaDataFileUtils.readFile(getMetaXmlFileName(), resourceLoader);
        } catch (IOException e) {
            String fullName = getFilePath() + File.separator + getMetaXmlFileName();
            LOGGER.error(LogEvents.ERROR.IMPORTER_FILE_READ_ERROR_READ, fullName);
            throw new FoundationRuntimeException("Error reading file: " + fullName, e);
        }
        // Every section flag is forced to true whatever the file says, so startImport handles
        // groups, users, catalogs and server templates, containers and widgets whenever the
        // metadata lists files for them; selection then happens per item through the maps added
        // below.
        importMetaData.setImportGroups(true);
        importMetaData.setImportUsers(true);
        importMetaData.setImportCatalogs(true);
        importMetaData.setImportServerTemplates(true);
        importMetaData.setImportServerContainers(true);
        importMetaData.setImportServerWidgets(true);

        // add metadata for all catalog items
        FileUtils<Catalog> fileUtils = fileUtilsMap.get(Catalog.class);
        List<ImportFileInfo> catalogFiles = importMetaData.getCatalogs() != null
                ? importMetaData.getCatalogs() : new ArrayList<ImportFileInfo>();
        // A null catalog list from the metadata is treated as empty here, like the null checks
        // done in startImport.
        for (ImportFileInfo catalogFile : catalogFiles) {
            // A new map for each catalog file, with each item name mapped to FALSE; a name
            // repeated in one catalog keeps a single entry.
            Map<String, Boolean> importFlags = new HashMap<String, Boolean>();
            // Each catalog file is read here only to learn its item names; startImport reads it
            // again when it imports.
            Catalog catalog = fileUtils.readFile(catalogFile.getFileName(), resourceLoader);
            for (Item item : catalog.getItems()) {
                importFlags.put(item.getName(), Boolean.FALSE);
            }
            // The flags are stored on the file entry itself, so they travel with the metadata
            // object returned to the caller.
            catalogFile.setImportTheseItems(importFlags);
        }

        // add meta data for the server items
        List<ImportFileInfo> templateFiles = importMetaData.getTemplates();
        // Templates, containers and widgets get maps whose values all equal
        // IMPORT_SERVER_ITEMS_DEFAULT; a section the metadata leaves out is skipped.
        extractServerItemsMetaData(templateFiles, IMPORT_SERVER_ITEMS_DEFAULT);

        List<ImportFileInfo> containerFiles = importMetaData.getContainers();
        extractServerItemsMetaData(containerFiles, IMPORT_SERVER_ITEMS_DEFAULT);

        List<ImportFileInfo> widgetFiles = importMetaData.getWidgets();
        extractServerItemsMetaData(widgetFiles, IMPORT_SERVER_ITEMS_DEFAULT);

        return importMetaData;
    }

    /**
     * <p>Extracts metadata for server items.</p>.
     * 
     * @param <T> the Item type
     * @param serverItemFiles the item files to analyze
     * @param importThis the flag to indicated whether this item and its underlying items should be imported
     */
    private <T extends Item> void extractServerItemsMetaData(List<ImportFileInfo> serverItemFiles, boolean importThis) {
        // Nothing to flag when the metadata lists no files of this kind.
        if (serverItemFiles == null) {
            return;
        }
        // One reader serves every file in the list.
        FileUtils<ItemList<T>> fileUtils = getPortalFileUtils();
        for (ImportFileInfo importFileInfo : serverItemFiles) {
            ItemList<T> serverItems;
            try {
                // A read failure stops metadata preparation with an unchecked exception naming the
                // file.
                serverItems = fileUtils.readFile(importFileInfo.getFileName(), resourceLoader);
            } catch (IOException e) {
                LOGGER.error(LogEvents.ERROR.IMPORTER_FILE_READ_ERROR_EXTRACT_SERVICE, importFileInfo.getFileName());
                throw new FoundationRuntimeException("Error reading in file " + importFileInfo.getFileName(), e);
            }
            Map<String, Boolean> importTheseItems = createImportFlagsMap(serverItems, importThis);
            importFileInfo.setImportTheseItems(importTheseItems);
        }
    }

    /**
     * <p>Creates a map of items with their import flags, set to the specified value.</p>.
     * 
     * @param <T> the Item type
     * @param serverItems the items to analyze
     * @param importThis the flag to indicated whether this item and its underlying items should be imported
     * @return a map with the items and their import flag
     */
    private <T extends Item> Map<String, Boolean> createImportFlagsMap(ItemList<T> serverItems, boolean importThis) {
        // Sized from the list; for items named a, b and a the map ends with two keys, both set to
        // importThis.
        Map<String, Boolean> importTheseItems = new HashMap<String, Boolean>(serverItems.size());
        for (T item : serverItems) {
            importTheseItems.put(item.getName(), importThis);
        }
        return importTheseItems;
    }

    /**
     * Returns false when the metadata is null or when some flagged portal entry has an empty file
     * name, and true otherwise.
     */
    @Override
    @Transactional(
            readOnly = false,
            propagation = Propagation.REQUIRED,
            rollbackFor = Exception.class)
    public synchronized boolean startImport(ImportMetaData importMetaData) throws IOException, FoundationException {
        LOGGER.info("Import started.");

        // A null metadata object is logged and answered with false before anything in the store is
        // touched.
        if (importMetaData == null) {
            LOGGER.info("No import metadata found. Import failed.");
            return false;
        }

        // Set before any item is imported, because copyWidgetPreferences, reached through
        // importItem, reads this flag for each widget.
        setCommandLineImport(importMetaData.isCommandLine());

        // Sections run in a fixed order, groups, users, server templates, widgets, containers,
        // master pages and catalogs, then portals; all share this transaction, and with
        // rollbackFor set to Exception a checked IOException or FoundationException from any step
        // also rolls back everything imported before it.
        importGroupsFromFiles(importMetaData);

        importUsersFromFiles(importMetaData);

        importServerTemplatesFromFiles(importMetaData);

        importServerWidgetsFromFiles(importMetaData);

        importServerContainersFromFiles(importMetaData);

        importServerMasterPagesFromFiles(importMetaData);

        importServerCatalogsFromFiles(importMetaData);

        // import portal files
        boolean succeeded = true;
        // importAllPortalFiles is called before the && is evaluated, so every flagged portal is
        // attempted even after an earlier one returned false; the result is true only if all of
        // them returned true, and true when no portal is flagged.
        for (ImportPortal importPortal : getPortalsForImport(importMetaData)) {
            boolean portalImported = importAllPortalFiles(importPortal);
            succeeded = succeeded && portalImported;
        }

        return succeeded;
    }

    /**
     * Collects all portals that have their flag importThis set to true.
     * 
     * @param importMetaData the import metadata
     * @return a list of ImportPortal to be imported
     */
    private List<ImportPortal> getPortalsForImport(ImportMetaData importMetaData) {
        List<ImportPortal> portals = new ArrayList<ImportPortal>();
        // The portal list is iterated directly, so the metadata has to supply a list here,
        // possibly an empty one.
        for (ImportPortal importPortal : importMetaData.getImportPortal()) {
            if (importPortal.isImportThis()) {
                portals.add(importPortal);
            }
        }
        return portals;
    }

    /**
     * This method will import all groups defined in the metadata.
     * 
     * @param importMetaData
     *            the metadata the holds all groups files.
     */
    private void importGroupsFromFiles(ImportMetaData importMetaData) throws IOException, FoundationDataException {
        // Both the file entry and the groups flag are required; readImportMetadata sets the flag
        // to true, so for metadata prepared there the presence of the file decides.
        if (importMetaData.getGroups() != null && importMetaData.isImportGroups()) {
            ImportFileInfo groupsFile = importMetaData.getGroups();
            FileUtils<Groups> fileUtils = getPortalFileUtils();
            Groups groups = fileUtils.readFile(groupsFile.getFileName(), resourceLoader);
            // Groups are imported before users within the same transaction; a group that already
            // exists by name is left unchanged.
            importGroups(groups);
            LOGGER.warn(LogEvents.WARN.IMPORTED_GROUPS_FROM_FILE);
        } else {
            LOGGER.warn(LogEvents.WARN.IMPORTER_NO_GROUPS_IMPORTED_FROM_FILE);
        }
    }

    /**
     * This method imports all users defined in the metadata.
     * 
     * @param importMetaData
     *            the metadata the holds all users files.
     * @throws IOException
     * @throws ItemNotFoundException
     */
    private void importUsersFromFiles(ImportMetaData importMetaData) throws IOException, ItemNotFoundException,
            FoundationDataException {
        // Same pattern as for groups: a users file entry plus the users flag, which
        // readImportMetadata sets to true.
        if (importMetaData.getUsers() != null && importMetaData.isImportUsers()) {
            ImportFileInfo usersFile = importMetaData.getUsers();
            FileUtils<Users> fileUtils = getPortalFileUtils();
            Users users = fileUtils.readFile(usersFile.getFileName(), resourceLoader);
            importUsers(users);
            LOGGER.warn(LogEvents.WARN.IMPORTED_USERS);
        } else {
            LOGGER.warn(LogEvents.WARN.IMPORTER_NO_USERS_IMPORTED);
        }
    }

    /**
     * This method imports all server templates defined in the metadata.
     * 
     * @param importMetaData
     *            the metadata the holds all template files.
     */
    private void importServerTemplatesFromFiles(ImportMetaData importMetaData) throws FoundationException, IOException {
        if (importMetaData.getTemplates() != null && importMetaData.isImportServerTemplates()) {
            LOGGER.info("Start importing server templates.");
            // The context name [BBHOST] sends each item in importItem down the server catalog path
            // instead of into a portal.
            importItemLists("[BBHOST]", importMetaData.getTemplates(), "server templates");
            LOGGER.warn(LogEvents.WARN.IMPORTED_ITEMS_TEMPLATE);
        } else {
            LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_IMPORTED_TEMPLATE);
        }
    }

    /**
     * This method imports all server catalogs defined in the metadata.
     * 
     * @param importMetaData
     *            the metadata the holds all catalog files.
     */
    private void importServerCatalogsFromFiles(ImportMetaData importMetaData) throws IOException, FoundationException {
        // Unlike the item-list imports, every item of each catalog is passed to importItem with no
        // per-item flag check; the catalog's rights are applied only to items newly created there.
        FileUtils<Catalog> catalogFileUtils = fileUtilsMap.get(Catalog.class);
        if (importMetaData.getCatalogs() != null && importMetaData.isImportCatalogs()) {
            LOGGER.info("Start importing server catalogs.");
            for (ImportFileInfo catalogFile : importMetaData.getCatalogs()) {
                // Catalog entries are read and imported one after another; a failure on any file
                // stops the loop, and the exception rolls back the whole transaction.
                Catalog catalog = catalogFileUtils.readFile(catalogFile.getFileName(), resourceLoader);
                Rights rights = retrieveRights(catalogFile.getRightsFiles());
                importServerCatalog("[BBHOST]", catalog, rights);
            }

            LOGGER.warn(LogEvents.WARN.IMPORTED_ITEMS_SERVER_CATALOG);
        } else {
            LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_IMPORTED_SERVER_CATALOG);
        }
    }

    /**
     * This method imports all server container defined in the metadata.
     * 
     * @param importMetaData
     *            the metadata the holds all container files.
     */
    private void importServerContainersFromFiles(ImportMetaData importMetaData) throws FoundationException, IOException {
        // Same rules as for templates: a file list plus the flag set by readImportMetadata, with
        // per-item maps deciding what is imported.
        if (importMetaData.getContainers() != null && importMetaData.isImportServerContainers()) {
            LOGGER.info("Start importing server containers.");
            importItemLists("[BBHOST]", importMetaData.getContainers(), "server containers");
            LOGGER.warn(LogEvents.WARN.IMPORTED_ITEMS_CONTAINERS);
        } else {
            LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_IMPORTED_CONTAINERS);
        }
    }

    /**
     * This method imports all server master pages defined in the metadata.
     * 
     * @param importMetaData
     *            the metadata the holds all page files.
     */
    private void importServerMasterPagesFromFiles(ImportMetaData importMetaData) throws FoundationException, IOException {
        // Master pages have no section flag and readImportMetadata builds no flag maps for them,
        // so every listed page file is imported and an entry without a map imports every page in
        // its file.
        if (importMetaData.getPages() != null) {
            LOGGER.info("Start importing server master pages.");
            importItemLists("[BBHOST]", importMetaData.getPages(), "server master pages");
            LOGGER.warn(LogEvents.WARN.IMPORTED_ITEMS_MASTER_PAGES);
        } else {
            LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_IMPORTED_MASTER_PAGES);
        }
    }

    /**
     * This method imports all server widgets defined in the metadata.
     * 
     * @param importMetaData
     *            the metadata the holds all widget files.
     */
    private void importServerWidgetsFromFiles(ImportMetaData importMetaData) throws FoundationException, IOException {
        // Same rules as for templates and containers, using the widget flag and the per-item maps
        // built in readImportMetadata.
        if (importMetaData.getWidgets() != null && importMetaData.isImportServerWidgets()) {
            LOGGER.info("Start importing server widgets.");
            importItemLists("[BBHOST]", importMetaData.getWidgets(), "server widgets");
            LOGGER.warn(LogEvents.WARN.IMPORTED_ITEMS_WIDGETS);
        } else {
            LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_IMPORTED_WIDGETS);
        }
    }

    /**
     * This method will import the portal and all its files defined in the metadata.
     * 
     * @param importPortal
     *            the metadata the holds all portal files.
     * @throws IOException
     *             when there is a problem reading the portal file.
     */
    private boolean importAllPortalFiles(ImportPortal importPortal) throws IOException, FoundationException {

        // A blank portal name aborts the whole import with an unchecked exception, rolling back
        // everything imported so far, instead of returning false.
        if (!StringUtils.hasText(importPortal.getName())) {
            LOGGER.error(LogEvents.ERROR.IMPORTER_PORTAL_NAME_IS_EMPTY);
            throw new FoundationRuntimeException("Imported Portal name cannot be empty");
        }

        FileUtils<Portal> fileUtils = fileUtilsMap.get(Portal.class);

        boolean succeeded = false;
        String portalFileName = importPortal.getFileName();
        // An entry with no file name is not treated as an error: nothing is read and the method
        // reports false.
        if (!StringUtils.isEmpty(portalFileName)) {
            LOGGER.debug("Import portal from {} and return it.", importPortal.getFileName());

            Portal portal = fileUtils.readFile(portalFileName, resourceLoader);

            List<String> rightsFileNames = importPortal.getRightsFiles();
            // Portal rights come from the entry's own rights files; a null result leaves the
            // rights as created.
            Rights portalRights = retrieveRights(rightsFileNames);

            Portal importedPortal = importPortalItem(portal, portalRights, importPortal.isOverride());
            if (importedPortal != null) {
                // The contents go into the portal named inside the portal file, not under the name
                // given in the metadata entry.
                String contextItemName = portal.getName();
                // Catalogs, pages, containers, widgets and links are imported in this order;
                // because links come last, a state link can find a page, container or widget
                // created earlier in this run when its ItemRef is looked up.
                importPortalCatalogsFromFiles(contextItemName, importPortal);
                importItemLists(contextItemName, importPortal.getPages(), "portal pages");
                importItemLists(contextItemName, importPortal.getContainers(), "portal containers");
                importItemLists(contextItemName, importPortal.getWidgets(), "portal widgets");
                importItemLists(contextItemName, importPortal.getLinks(), "portal links");

                succeeded = true;
            }
        }

        if (succeeded) {
            LOGGER.info("Import succeeded.");
        } else {
            LOGGER.warn(LogEvents.WARN.IMPORTER_NO_PORTALS);
        }

        return succeeded;
    }

    /**
     * Imports each catalog file of the portal entry with that file's rights; a missing catalog
     * list only logs a warning.
     */
    private void importPortalCatalogsFromFiles(String contextItemName, ImportPortal importPortal) throws IOException,
            FoundationException {
        FileUtils<Catalog> catalogFileUtils = fileUtilsMap.get(Catalog.class);

        LOGGER.info("Start importing portal catalogs");

        if (importPortal.getCatalog() == null) {
            LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_IMPORTED_CATALOG);
        } else {
            for (ImportFileInfo fileInfo : importPortal.getCatalog()) {
                Catalog portalCatalog = catalogFileUtils.readFile(fileInfo.getFileName(), resourceLoader);
                Rights catalogRights = retrieveRights(fileInfo.getRightsFiles());
                importPortalCatalog(contextItemName, portalCatalog, catalogRights);
            }
            LOGGER.warn(LogEvents.WARN.IMPORTED_ITEMS_CATALOG);
        }
    }

    /**
     * Looks each group up by name and creates it only when the lookup throws
     * ItemNotFoundException; a group that appears in between is caught as
     * ItemAlreadyExistsException and logged, so an existing group never fails the import. A null
     * Groups does nothing.
     */
    private void importGroups(Groups groups) throws FoundationDataException {
        if (groups != null) {
            for (Group group : groups) {
                try {
                    groupBusinessService.getGroup(group.getName());
                    LOGGER.warn(LogEvents.WARN.IMPORTER_GROUP_ALREADY_EXISTS_GET, group.getName());
                } catch (ItemNotFoundException e1) {
                    try {
                        groupBusinessProcess.createGroup(group);
                    } catch (ItemAlreadyExistsException e2) {
                        LOGGER.warn(LogEvents.WARN.IMPORTER_GROUP_ALREADY_EXISTS_CREATE, group.getName());
                    }
                }
                // Runs after every group, whether it was created or skipped.
                flushAndClearSession();
            }
        }
    }

    /**
     * Same lookup-then-create pattern as importGroups, keyed by username; a null Users does
     * nothing and the session is flushed after every user.
     */
    private void importUsers(Users users) throws ItemNotFoundException, FoundationDataException {
        if (users != null) {
            for (User user : users) {
                try {
                    userBusinessService.getUser(user.getUsername());
                    LOGGER.warn(LogEvents.WARN.IMPORTER_USER_ALREADY_EXISTS_GET, user.getUsername());
                } catch (ItemNotFoundException inf) {
                    try {
                        userBusinessProcess.createUser(user);
                    } catch (ItemAlreadyExistsException e) {
                        LOGGER.warn(LogEvents.WARN.IMPORTER_USER_ALREADY_EXISTS_CREATE, user.getUsername());
                    }
                }
                flushAndClearSession();

            }
        }
    }

    /**
     * Saves the whole catalog through the portal catalog process, then, only when rights were
     * given, updates rights on every catalog item by name; an item class with no matching business
     * service throws FoundationRuntimeException.
     */
    private void importPortalCatalog(String contextItemName, Catalog portalCatalog, Rights catalogRights) throws FoundationException {
        portalCatalogBusinessProcess.save(contextItemName, portalCatalog);
        if (catalogRights != null) {
            for (Item item : portalCatalog.getItems()) {
                ItemBusinessService businessService = getItemBusinessService(item.getClass());
                businessService.updateRightsForItem(contextItemName, item.getName(), catalogRights);
            }
        }
    }

    /**
     * Package-private; routes every catalog item through importItem with the same rights, and
     * items already present in the context are skipped there without getting rights.
     */
    void importServerCatalog(String contextItemName, Catalog catalog, Rights rights) throws FoundationException {
        for (Item item : catalog.getItems()) {
            importItem(contextItemName, rights, item);
        }
    }

    /**
     * Looks the portal up first; an ItemNotFoundException is what marks it as new.
     */
    Portal importPortalItem(Portal portal, Rights rights, boolean override) throws IOException, FoundationException {

        Portal existingPortal = null;
        boolean portalExists = false;
        try {
            existingPortal = portalBusinessService.getPortal(portal.getName(), false);
            portalExists = true;
        } catch (ItemNotFoundException e) {
            LOGGER.debug("Portal {} does not exist yet. The portal can be imported.", portal.getName());
        }

        // With override set, an existing portal is deleted and recreated from the file; without
        // it, the existing portal is kept and the portal itself is not changed.
        if (override && portalExists) {
            LOGGER.warn(LogEvents.WARN.IMPORTER_PORTAL_FOUND_OVERRIDDEN, existingPortal.getName());
            portalBusinessService.deletePortal(existingPortal.getName());
            portalExists = false;
        }

        if (portalExists) {
            // cannot create portal because it already exists
            LOGGER.warn(LogEvents.WARN.IMPORTER_PORTAL_FOUND_SKIPPED, portal.getName());
        } else {
            portalBusinessService.createPortal(portal);
            LOGGER.info("Portal created with name {}", portal.getName());

            // Rights are applied only to a portal created by this call.
            if (rights != null) {
                portalBusinessService.updateRightsForPortal(portal.getName(), rights);
                LOGGER.debug("Portal rights for portal {} are updated.", portal.getName());
            }
        }

        // Children are imported in both cases, also when the existing portal was kept, always with
        // null rights; children already present are skipped by name in importItemToPortal.
        for (Item item : portal.getChildren()) {
            importItem(portal.getName(),null, item);
        }
        return portal;
    }

    /**
     * Will import all items for a specific itemType.
     * 
     * @throws FoundationException
     */
    private <T extends Item> void importItemLists(String contextItemName, List<ImportFileInfo> importFileList,
            String itemType) throws FoundationException, IOException {
        // A null list only logs a warning naming the item type.
        if (importFileList == null) {
            LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_FOUND, itemType);
            return;
        }
        FileUtils<ItemList<T>> fileUtils = getPortalFileUtils();

        for (ImportFileInfo importFile : importFileList) {
            // The guard avoids building the argument array when info logging is off.
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Importing {} items in portal {} from {} with rights from {}", new Object[] {itemType, contextItemName,
                        importFile.getFileName(), importFile.getRightsFiles()});
            }

            ItemList<T> itemList = fileUtils.readFile(importFile.getFileName(), resourceLoader);

            Rights rights = retrieveRights(importFile.getRightsFiles());
            // A null map on the entry means every item in the file is imported.
            Map<String, Boolean> importMap = importFile.getImportTheseItems();
            importItems(contextItemName, itemList, rights, importMap);

            // The list is emptied once its items are imported, so it no longer holds them while
            // the next file is processed.
            itemList.clear();
        }
    }

    /**
     * Will import the items of the list that are flagged for import.
     * 
     * @param contextItemName
     *            the portal or server context to import into
     * @param itemList
     *            contains a list of items unmarshalled from a file
     * @param rights
     *            the right to be applied to the import
     * @param importMap
     *            the import flags per item name, or null to import all items
     * @throws FoundationException
     * @throws IOException
     */
    <T extends Item> void importItems(String contextItemName, ItemList<T> itemList, Rights rights,
            Map<String, Boolean> importMap) throws FoundationException, IOException {
        for (Item item : itemList) {
            String itemName = item.getName();

            boolean importIt = shouldItemBeImported(importMap, itemName);

            if(importIt) {
                importItem(contextItemName, rights, item);
            }
        }
    }

    /**
     * @param importMap the import flags per item name, or null to import all items
     * @param itemName the name of the item
     * @return whether the item should be imported
     */
    private boolean shouldItemBeImported(Map<String, Boolean> importMap, String itemName) {
        // A null map imports everything; otherwise only names mapped to TRUE are imported. With
        // {a=TRUE, b=FALSE}, a is imported, b is skipped, and c, absent from the map, is skipped
        // too.
        boolean importIt = false;
        if (importMap == null) {
            importIt = true;
        } else {
            Boolean mapFlag = importMap.get(itemName);
            if (mapFlag != null && mapFlag) {
                importIt = true;
            }
        }
        return importIt;
    }

    /**
     * Handles one item: copies widget preferences, creates the item in the server or portal
     * context, applies rights only when it was newly created, then flushes and clears the session
     * and counts the item toward the ACL cache clear.
     */
    private <T extends Item> void importItem(String portalName, Rights rights, T item) throws FoundationException {

        // copy the preferences from the physical file to the database
    	if (item instanceof Widget) {
             // Runs before the existence check, so a widget that turns out to exist already still
             // has its preferences copied.
             copyWidgetPreferences(item);
         }

        boolean itemImported;
        if ("[BBHOST]".equals(portalName)) {
            itemImported = importItemToServerCatalog(item);
        } else {
            itemImported = importItemToPortal(portalName, item);
        }
        if (itemImported && rights != null) {
            // The service is chosen by the exact item class; rights are set by context and item
            // name on this top-level item only, not on children created recursively.
            ItemBusinessService<T> businessService = getItemBusinessService(item.getClass());
            businessService.updateRightsForItem(portalName, item.getName(), rights);
            LOGGER.debug("Rights for item {} updated.", item.getName());
        }
        flushAndClearSession();
        flushAclCache();
    }
    

	/**
	 * This copies the preferences from the physical file to the
	 * database.
	 */
     private <T extends Item> void copyWidgetPreferences(T item) {
		
    	 // The resolved source is the widget's src property with $(contextRoot) removed, or null
    	 // when the property is absent.
    	 String resolvedUrl = getSourceLocation(item);
    	
    	 // Command-line imports read the source from the classpath, and only when it ends with
    	 // .html; a missing or other source copies nothing on this path. Otherwise the resolved
    	 // location string, possibly null, is handed on as it is.
    	 if(isCommandLineImport) {  
    		 if(resolvedUrl!=null && resolvedUrl.endsWith(TOKEN)) {
        		  Resource resource = new ClassPathResource(resolvedUrl);
        		  try{
        			  widgetBusinessProcess.copyWidgetPreferences(item, resource.getInputStream());
        		  }catch (IOException e) {
        			  // A missing or unreadable classpath file aborts with an unchecked exception,
        			  // which rolls back the import.
        			  throw new FoundationRuntimeException("Command Line Support, Import Widget, cannot Read the file : " + resolvedUrl, e);
        		  }
        	  }
    	 } else {
    		 widgetBusinessProcess.copyWidgetPreferences(item, resolvedUrl);
    	 }
   	}

	private <T extends Item> boolean importItemToServerCatalog(T item) throws FoundationException {
        // Existence is checked in the server context by name only; an existing item is left
        // unchanged, and returning false tells importItem to skip rights.
        Boolean itemExists = unsecuredItemDao.exists("[BBHOST]", item.getName());
        if (itemExists) {
            LOGGER.warn(LogEvents.WARN.IMPORTER_SERVER_ITEM_ALREADY_EXISTS, item.getName());
            return false;
        }
        // The context is overwritten before saving, whatever the file set.
        item.setContextItemName("[BBHOST]");
        serverCatalogBusinessProcess.save(item);
        LOGGER.info("Server item {} of type {} created.", item.getName(), item.getItemType());
        return true;
    }

    private <T extends Item> boolean importItemToPortal(String portalName, T item) throws FoundationException {
        // Set before the state-link lookup below, which uses the link's context name to find the
        // referenced item in the same portal.
        item.setContextItemName(portalName);

        if (item instanceof Link) {
            Link link = (Link) item;
            // if state link fix the item reference
            if (link.isStateLink()) {
                fixLinkItemRef(link);
            }
        }

        // An item whose name already exists in the portal is skipped with false, and its children
        // are not visited.
        Boolean itemExists = unsecuredItemDao.exists(portalName, item.getName());
        if (itemExists) {
            LOGGER.warn(LogEvents.WARN.IMPORTER_PORTAL_ITEM_ALREADY_EXISTS, item.getName(), portalName);
            return false;
        }
        ItemBusinessService<T> businessService = getItemBusinessService(item.getClass());
        businessService.createItem(portalName, item);
        if (item instanceof BaseContainer) {
            // Children are created recursively in the same portal after their parent; each child
            // gets its own existence check, a skipped child does not stop its siblings, and the
            // children's results are not passed back.
            for (Item childItem : ((BaseContainer)item).getChildren()) {
                importItemToPortal(portalName, childItem);
            }
        }
        LOGGER.info("Portal item {} of type {} created.", item.getName(), item.getItemType());
        return true;
    }

    /**
     * To give us control over the amount of data we get in the session, and not
     * overwhelm the creation we flush the session after item creation.
     */
    private void flushAndClearSession() {
        // Flush comes first so pending inserts reach the database before clear detaches every
        // entity; clearing first would discard the unsaved changes.
        sessionFactory.getCurrentSession().flush();
        sessionFactory.getCurrentSession().clear();
    }

    /**
     * Clears the ACL cache once more than FLUSH_ACL_COUNT items have been
     * imported since the last clear.
     */
    private void flushAclCache() {
        // The counter runs from 1 to 101; at 101 the cache is cleared and the counter goes back to
        // 0.
        flushAclCacheCounter++;
        if (flushAclCacheCounter > FLUSH_ACL_COUNT) {
            foundationAclService.clearCache();
            flushAclCacheCounter = 0;
        }
    }

    /**
     * Return the BusinessService for the provided Item class.
     * 
     * @param clazz
     *            the item class for which the BusinessService is required
     * @return the BusinessService
     */
    @SuppressWarnings("unchecked")
    private ItemBusinessService getItemBusinessService(Class clazz) {
        // Matching uses Class.equals, so a subclass of any listed type falls through to the error
        // branch; the raw type lets one method serve every item type.
        ItemBusinessService service;
        if (Page.class.equals(clazz)) {
            service = pageItemBusinessService;
        } else if (Container.class.equals(clazz)) {
            service = containerItemBusinessService;
        } else if (Widget.class.equals(clazz)) {
            service = widgetItemBusinessService;
        } else if (Template.class.equals(clazz)) {
            service = templateItemBusinessService;
        } else if (Link.class.equals(clazz)) {
            service = linkBusinessService;
        }else if (ContentRepository.class.equals(clazz)) {
            service = contentRepositoryBusinessService;
        } else {
            LOGGER.error(LogEvents.ERROR.IMPORTER_SERVICE_NOT_FOUND, clazz.getName());
            throw new FoundationRuntimeException("BusinessService for " + clazz.getName() + " cannot be returned");
        }
        return service;
    }

    /**
     * @param pIsCommandLineImport whether the import runs from the command line
     */
    public void setCommandLineImport(boolean pIsCommandLineImport) {
        // startImport also sets this from the metadata, overwriting any value set earlier.
        isCommandLineImport = pIsCommandLineImport;
    }

    /**
     * @see org.springframework.context.ResourceLoaderAware#setResourceLoader(org.springframework.core.io.ResourceLoader)
     */
    @Override
    public void setResourceLoader(ResourceLoader pResourceLoader) {
        resourceLoader = pResourceLoader;
    }

    /**
     * Reads and unmarshals files from the import directory.
     */
    private final class FileUtils<T> {

        private final Unmarshaller unmarshaller;

        /**
         * Creates a new <code>FileUtils.</code> instance.
         * 
         * @param pUnmarshaller
         *            the unmarshaller of the file
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public FileUtils(Unmarshaller pUnmarshaller) {
            unmarshaller = pUnmarshaller;
        }

        public T readFile(String fileName, ResourceLoader pResourceLoader) throws IOException {

            // The location is the import directory, the platform file separator and the given
            // name, and the ResourceLoader resolves the combined string.
            String location = getFilePath() + File.separator + fileName;
            Resource itemResource = pResourceLoader.getResource(location);
            // getURI is called before the stream is opened and can itself throw IOException for a
            // resource that has no URI.
            LOGGER.debug("Reading from file: {}", itemResource.getURI());
            T constructedItem = null;
            InputStream inputStream = null;
            try {
                inputStream = itemResource.getInputStream();
                // The cast is unchecked, so a file of another root type fails only where the
                // caller uses the result.
                constructedItem = (T)this.unmarshaller.unmarshal(new StreamSource(inputStream));
            } catch (UnmarshallingFailureException ufe) {
                // Rethrown with the full location in the message and the original as cause; an
                // IOException while opening the stream propagates unchanged.
                throw new UnmarshallingFailureException("Failed to unmarshall file: " + location, ufe);
            } finally {
                // The stream is closed on success and on failure alike.
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            return constructedItem;
        }
    }

    /**
     * Fix the item reference for link so that it points to the correct item
     * when importing into the database. This is done by looking up the item by
     * name.
     * 
     * @param link
     *            that we will be updating the item reference for.
     */
    private void fixLinkItemRef(Link link) {

        try {
            // Looks the target up by the link's context name and its current ItemRef, which the
            // file holds as an item name, then swaps the ItemRef property for that item's UUID.
            Item item = unsecuredItemDao.getByContextItemNameItemName(link.getContextItemName(), link.getItemRef());
            // The old definition is removed before the new one is set.
            link.getPropertyDefinitions().remove("ItemRef");
            link.setProperty(new PropertyDefinition("ItemRef", new StringPropertyValue(item.getUuid())));
        } catch (ItemNotFoundException e) {
            // An unknown target leaves the link unchanged and is only logged at debug level; the
            // link is still created.
            LOGGER.debug("Referenced item {} not found for link {}.", link.getItemRef(), link.getName());
        }
    }
    
    private String getSourceLocation(Item pWidget) {
        // The src property is cast to StringPropertyValue; when it is absent the method returns
        // null.
        StringPropertyValue propertyValue = (StringPropertyValue) pWidget.getProperty("src");
        String sourceLocation = null;
        if (propertyValue != null) {
            sourceLocation = propertyValue.getValue();
            // Do not use contextRoot if it's an absolute path
            if (sourceLocation.startsWith("/")) {
                return sourceLocation;
            }
            // Removes every $(contextRoot); for $(contextRoot)/widgets/w.html the result is
            // /widgets/w.html.
            return sourceLocation.replaceAll("\\$\\(contextRoot\\)", "");
        }
        return sourceLocation;
    }
}
