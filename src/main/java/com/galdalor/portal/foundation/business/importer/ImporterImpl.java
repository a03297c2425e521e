/*
 * Loads groups, users, server items and portals from XML files in the configured import directory
 * and writes them into the content store. readImportMetadata parses the metadata file and maps
 * each catalog and server item name to an import flag, and startImport then runs groups, users,
 * server templates, widgets, containers, master pages and server catalogs before each portal
 * selected for import. Every file is resolved against the import directory by the inner FileUtils
 * reader and unmarshalled through the one injected unmarshaller, and rights files are merged into
 * a Rights set applied to newly created items. Items go either to the server context "[BBHOST]" or
 * to a named portal, with the Hibernate session flushed and cleared after each one and the ACL
 * cache cleared periodically. The resource loader, the command-line flag and the ACL counter are
 * instance state shared by all calls, and the two public entry points are synchronized on the
 * instance.
 */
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
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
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
 *
 * Imports Portals and Server Metadata Items.
 *
 */

@Component("importer")
public class ImporterImpl implements Importer, ResourceLoaderAware {

  private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ImporterImpl.class);
  /**
   * Default flag given to every template, container and widget name found in server item files
   * when metadata is read, so none of them is imported unless a caller switches it on.
   */
  private static final boolean IMPORT_SERVER_ITEMS_DEFAULT = false;

  /**
   * Suffix a widget source must end with, in command-line mode, before its preferences are read
   * from the classpath.
   */
  private static final String TOKEN = ".html";
  /**
   * Number of imported items after which the ACL cache is cleared; because flushAclCache tests
   * with greater-than, the cache clears on the 101st call, then counting restarts from zero.
   */
  private static final int FLUSH_ACL_COUNT = 100;
  /**
   * Kept on the instance and not reset when an import starts, so the count carries over from one
   * import to the next.
   */
  private int flushAclCacheCounter;

  /**
   * The single unmarshaller behind every FileUtils reader, whatever type that reader is expected
   * to return.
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
   * Readers for catalogs, portals and rights, built once in the constructor; each is a separate
   * instance over the same unmarshaller, looked up by the class it reads and cast back without a
   * type check.
   */
  private final Map<Class, FileUtils> fileUtilsMap = new HashMap<>();
  /**
   * Set by Spring through ResourceLoaderAware after construction; every readFile call resolves its
   * path through it, so no file can be read before it is set.
   */
  private ResourceLoader resourceLoader;
  /**
   * Overwritten from the metadata at the start of each import; it decides how
   * copyWidgetPreferences locates a widget's preferences.
   */
  private boolean isCommandLineImport;
  /**
   * Used to flush and clear the current Hibernate session after each group, user and item, keeping
   * few objects in the session during a long import.
   */
  @SuppressWarnings({"SpringJavaAutowiredMembersInspection"})
  private final SessionFactory sessionFactory;
  /**
   * Answers whether an item name already exists in a context and fetches link targets by context
   * and item name.
   */
  @SuppressWarnings({"SpringJavaAutowiredMembersInspection"})
  private final UnsecuredItemDao unsecuredItemDao;
  /**
   * Its cache is cleared every time flushAclCacheCounter passes FLUSH_ACL_COUNT.
   */
  @SuppressWarnings({"SpringJavaAutowiredMembersInspection"})
  private final FoundationAclService foundationAclService;

  /**
   * The constructor called by Spring to get object initialized with the dependencies.
   * @param pImportUnmarshaller Marhsalling files
   * @param pGroupBusinessService Service class for Group in Content Store
   * @param pUserBusinessService Service class for User in Content Store
   * @param pServerCatalogBusinessProcess ServerCatalog Service
   * @param pPortalCatalogBusinessProcess Portal Catalog Service
   * @param pPortalBusinessService Portal Service
   * @param pPageItemBusinessService Page Service
   * @param pContainerItemBusinessService Container Service 
   * @param pWidgetItemBusinessService Widget Service
   * @param pTemplateItemBusinessService Template Service
   * @param pContentRepositoryBusinessService DocumentStore Service
   * @param pLinkBusinessService Link Service
   * @param pWidgetBusinessProcess WidgetBusinessProcess
   * @param pApplicationConfiguration ApplicationConfiguration
   * @param pGroupBusinessProcess GroupBusinessProcess
   * @param pUserBusinessProcess UserBusinessProcess
   * @param pSessionFactory SessionFactory
   * @param pUnsecuredItemDao UnsecuredItemDao
   * @param pFoundationAclService FoundationAclService
   */
  @Autowired
  public ImporterImpl(
      @Qualifier("jaxb2ImportMarshaller") Unmarshaller pImportUnmarshaller,
      @Qualifier("groupService") GroupBusinessService pGroupBusinessService,
      @Qualifier("userService") UserBusinessService pUserBusinessService,
      @Qualifier("serverCatalogBusinessProcess") ServerCatalogBusinessProcess
          pServerCatalogBusinessProcess,
      @Qualifier("portalCatalogBusinessProcess") PortalCatalogBusinessProcess
          pPortalCatalogBusinessProcess,
      @Qualifier("portalBusinessService") PortalBusinessService pPortalBusinessService,
      @Qualifier("pageBusinessService") ItemBusinessService<Page> pPageItemBusinessService,
      @Qualifier("containerBusinessService") ItemBusinessService<Container>
          pContainerItemBusinessService,
      @Qualifier("widgetBusinessService") ItemBusinessService<Widget> pWidgetItemBusinessService,
      @Qualifier("templateBusinessService") ItemBusinessService<Template>
          pTemplateItemBusinessService,
      @Qualifier("contentRepositoryBusinessService")
          ItemBusinessService<ContentRepository> pContentRepositoryBusinessService,
      @Qualifier("linkBusinessService") LinkBusinessService pLinkBusinessService,
      @Qualifier("widgetBusinessProcess") WidgetBusinessProcess pWidgetBusinessProcess,
      @Qualifier("applicationConfiguration") ApplicationConfiguration 
              pApplicationConfiguration,
      @Qualifier("groupBusinessProcess") GroupBusinessProcess pGroupBusinessProcess,
      @Qualifier("userBusinessProcess") UserBusinessProcess pUserBusinessProcess,
      @Qualifier("sessionFactory") SessionFactory pSessionFactory,
      @Qualifier("unsecuredItemDao") UnsecuredItemDao pUnsecuredItemDao,
      FoundationAclService pFoundationAclService) {

    this.importUnmarshaller = pImportUnmarshaller;
    this.groupBusinessService = pGroupBusinessService;
    this.userBusinessService = pUserBusinessService;
    this.serverCatalogBusinessProcess = pServerCatalogBusinessProcess;
    this.portalCatalogBusinessProcess = pPortalCatalogBusinessProcess;
    this.portalBusinessService = pPortalBusinessService;
    this.pageItemBusinessService = pPageItemBusinessService;
    this.containerItemBusinessService = pContainerItemBusinessService;
    this.widgetItemBusinessService = pWidgetItemBusinessService;
    this.templateItemBusinessService = pTemplateItemBusinessService;
    this.contentRepositoryBusinessService = pContentRepositoryBusinessService;
    this.linkBusinessService = pLinkBusinessService;
    this.widgetBusinessProcess = pWidgetBusinessProcess;
    this.applicationConfiguration = pApplicationConfiguration;
    this.groupBusinessProcess = pGroupBusinessProcess;
    this.userBusinessProcess = pUserBusinessProcess;
    this.sessionFactory = pSessionFactory;
    this.unsecuredItemDao = pUnsecuredItemDao;
    this.foundationAclService = pFoundationAclService;

    // Three distinct reader instances are stored under the type they produce, so later code
    // fetches the right one from fileUtilsMap by class.
    FileUtils rightsFileUtils = getPortalFileUtils();
    FileUtils catalogFileUtils = getPortalFileUtils();
    FileUtils fileUtils = getPortalFileUtils();
    fileUtilsMap.put(Catalog.class, catalogFileUtils);
    fileUtilsMap.put(Portal.class, fileUtils);
    fileUtilsMap.put(Rights.class, rightsFileUtils);

      
  }

  
  /**
   * Directory prepended to every file name read by FileUtils; it is read from the configuration on
   * each call rather than kept here.
   */
  private synchronized String getFilePath() {
      return applicationConfiguration.getImportDirectory();
  }
  
  /**
   * Name of the metadata file, resolved under the import directory like every other file.
   */
  private synchronized String getMetaXmlFileName() {
      return applicationConfiguration.getImportFile();
  }
  
  /**
   *
   * @param <T> Object class
   * @return FileUtils which uses importUnmarshaller
   */
  private <T> FileUtils<T> getImportFileUtils() {
    // Builds a new reader on each call; the element type comes only from the caller's assignment,
    // since the cast inside readFile is unchecked.
    return new FileUtils<>(importUnmarshaller);
  }

  /**
   *
   * @param <T> Object class
   * @return FileUtils which uses importUnmarshaller
   */
  private <T> FileUtils<T> getPortalFileUtils() {
    // Same construction as getImportFileUtils; used for groups, users, server and portal item
    // lists and the three cached readers.
    return new FileUtils<>(importUnmarshaller);
  }

  /**
   *
   * @param rightsFileNames list of rights files to import from
   * @return Rights for object
   * @throws java.io.IOException IOException is thrown if rights cannot be read from file
   */
  private Rights retrieveRights(List<String> rightsFileNames) throws IOException {
    // Returns null when the list is null, which makes callers skip all rights updates; otherwise
    // starts from an empty set that each non-blank file adds to.
    Rights rights = null;
    if (rightsFileNames != null) {
      rights = new Rights();
      for (String rightsFileName : rightsFileNames) {
        if (StringUtils.hasText(rightsFileName)) {
          if (rights == null) {
            rights = new Rights();
          }
          @SuppressWarnings("unchecked") FileUtils<Rights> rightsFileUtils =
              fileUtilsMap.get(Rights.class);
          // Each rights file unmarshals to a Rights that is iterated as Right entries; an entry
          // already in the set from an earlier file is not added again.
          for (Right right : rightsFileUtils.readFile(rightsFileName, resourceLoader)) {
            if (!rights.contains(right)) {
              rights.add(right);
            }
          }
        } else {
            // A blank entry discards what was gathered, and a later non-blank entry starts a new
            // set; for example ["a.xml", "", "b.xml"] yields only the rights of b.xml, and
            // ["a.xml", ""] yields null.
            rights = null;
        }
      }
    }
    return rights;
  }


  @SuppressWarnings("unchecked")
  @Override
  public synchronized ImportMetaData readImportMetadata() throws IOException, FoundationException {
    ImportMetaData importMetaData;

    // A fresh reader is built for the metadata document instead of one from fileUtilsMap.
    FileUtils<ImportMetaData> importMetaDataFileUtils = getImportFileUtils();

    try {
      LOGGER.info("Reading metadata file {}.", getMetaXmlFileName());
      importMetaData = importMetaDataFileUtils.readFile(getMetaXmlFileName(), resourceLoader);
    } catch (IOException e) {
      // Only an IOException is turned into an unchecked FoundationRuntimeException carrying the
      // full path; an unmarshalling failure from readFile passes through as it was thrown.
      String fullName = getFilePath() + File.separator + getMetaXmlFileName();
      LOGGER.error(LogEvents.ERROR.IMPORTER_FILE_READ_ERROR_READ,fullName);
      throw new FoundationRuntimeException("Error reading file: " + fullName, e);
    }

    // All six category flags are switched on whatever the file says, so startImport handles every
    // category present unless a caller clears a flag on the returned object.
    importMetaData.setImportGroups(true);
    importMetaData.setImportUsers(true);
    importMetaData.setImportCatalogs(true);
    importMetaData.setImportServerTemplates(true);
    importMetaData.setImportServerContainers(true);
    importMetaData.setImportServerWidgets(true);

    // add catalog items to importMetetaData
    FileUtils<Catalog> fileUtils = fileUtilsMap.get(Catalog.class);
    // A metadata file without catalogs gives an empty list, as startImport allows.
    List<ImportFileInfo> catalogFiles = importMetaData.getCatalogs() != null
        ? importMetaData.getCatalogs() : new ArrayList<ImportFileInfo>();
    // Each catalog file is read here only to list its item names; every name maps to false, so a
    // caller must opt items in, and a read failure propagates as IOException.
    for (ImportFileInfo catalogFile : catalogFiles) {
      Map<String, Boolean> importFlags = new HashMap<>();
      Catalog catalog = fileUtils.readFile(catalogFile.getFileName(), resourceLoader);
      // initially, flag all of these items NOT to be imported
      for (Item item : catalog.getItems()) {
        // Items sharing a name in one catalog collapse into one map entry.
        importFlags.put(item.getName(), false);
      }
      catalogFile.setImportTheseItems(importFlags);
    }

    // Templates, containers and widgets get the same name-to-flag maps with the value
    // IMPORT_SERVER_ITEMS_DEFAULT; a null list is skipped by extractServerItemsMetaData.
    List<ImportFileInfo> templateFiles = importMetaData.getTemplates();
    extractServerItemsMetaData(templateFiles, IMPORT_SERVER_ITEMS_DEFAULT);

    List<ImportFileInfo> containerFiles = importMetaData.getContainers();
    extractServerItemsMetaData(containerFiles, IMPORT_SERVER_ITEMS_DEFAULT);

    List<ImportFileInfo> widgetFiles = importMetaData.getWidgets();
    extractServerItemsMetaData(widgetFiles, IMPORT_SERVER_ITEMS_DEFAULT);

    return importMetaData;
  }

  /**
   * Reads each listed server item file and attaches a map of its item names to importThis, which
   * importItems consults later to skip names mapped to false or not listed.
   */
  private <T extends Item> void extractServerItemsMetaData(
      List<ImportFileInfo> serverItemFiles, boolean importThis) {
    if (serverItemFiles == null) {
      return;
    }
    FileUtils<ItemList<T>> fileUtils = getPortalFileUtils();
    for (ImportFileInfo importFileInfo : serverItemFiles) {
      ItemList<T> serverItems;
      try {
        serverItems = fileUtils.readFile(importFileInfo.getFileName(), resourceLoader);
      } catch (IOException e) {
        LOGGER.error(LogEvents.ERROR.IMPORTER_FILE_READ_ERROR_EXTRACT_SERVICE, 
                importFileInfo.getFileName());
        throw new FoundationRuntimeException("Error reading in file "
                + importFileInfo.getFileName(), e);
      }
      Map<String, Boolean> importTheseItems = createImportFlagsMap(serverItems, importThis);
      importFileInfo.setImportTheseItems(importTheseItems);
    }
  }

  /**
   * Every name maps to the same flag, so items sharing a name leave one entry with that value.
   */
  private <T extends Item> Map<String, Boolean> createImportFlagsMap(
      ItemList<T> serverItems,
      boolean importThis) {

    Map<String, Boolean> importTheseItems =
        new HashMap<>(serverItems.size());
    for (T item : serverItems) {
      importTheseItems.put(item.getName(), importThis);
    }
    return importTheseItems;
  }


  /**
   * One transaction covers the whole import and any exception rolls all of it back, including rows
   * already sent by the per-item flushes, since a flush writes SQL without committing.
   */
  @Override
  @Transactional(readOnly = false,
                 propagation = Propagation.REQUIRED,
                 rollbackFor = {Exception.class})
  public synchronized boolean startImport(ImportMetaData importMetaData)
      throws IOException, FoundationException {
    LOGGER.info("Import started.");
    // A null argument logs and returns false before anything is imported, and the command-line
    // flag keeps its previous value.
    if (importMetaData == null) {
        LOGGER.info("No import metadata found. Import failed.");
        return false;
    }

    // Must be set before any widget is imported, because copyWidgetPreferences reads it for every
    // widget.
    setCommandLineImport(importMetaData.isCommandLine());

    // Fixed order: groups, users, server templates, widgets, containers, master pages and server
    // catalogs, then portals; an exception in any step ends the import and skips the steps after
    // it.
    importGroupsFromFiles(importMetaData);
    importUsersFromFiles(importMetaData);
    importServerTemplatesFromFiles(importMetaData);
    importServerWidgetsFromFiles(importMetaData);
    importServerContainersFromFiles(importMetaData);
    importServerMasterPagesFromFiles(importMetaData);
    importServerCatalogsFromFiles(importMetaData);

    // A portal that returns false makes the result false but the loop goes on with the next
    // portal; when no portal is selected the result is true.
    boolean succeeded = true;
    for (ImportPortal importPortal : getPortalsForImport(importMetaData)) {
      if (!importAllPortalFiles(importPortal)) {
          succeeded = false;
      }
    }
    return succeeded;
  }


  private List<ImportPortal> getPortalsForImport(ImportMetaData importMetaData) {
      
      // Keeps only entries flagged isImportThis, in metadata order.
      List<ImportPortal> portals = new ArrayList<>();
      for (ImportPortal importPortal : importMetaData.getImportPortal()) {
          if (importPortal.isImportThis()) {
              portals.add(importPortal);
          }
      }
      return portals;
  }
  
  private void importGroupsFromFiles(ImportMetaData importMetaData)
      throws IOException, FoundationDataException {
    @SuppressWarnings("unchecked") Groups groups;

    // Groups are read only when the metadata names a file and the group flag is set; otherwise
    // only a warning is logged and the import continues.
    if (importMetaData.getGroups() != null && importMetaData.isImportGroups()) {
      ImportFileInfo groupsFile = importMetaData.getGroups();
      FileUtils<Groups> fileUtils = getPortalFileUtils();
      groups = fileUtils.readFile(groupsFile.getFileName(), resourceLoader);
      importGroups(groups);
      LOGGER.warn(LogEvents.WARN.IMPORTED_GROUPS_FROM_FILE);
    } else {
      LOGGER.warn(LogEvents.WARN.IMPORTER_NO_GROUPS_IMPORTED_FROM_FILE);
    }
  }

  private void importUsersFromFiles(ImportMetaData importMetaData)
      throws IOException, ItemNotFoundException, FoundationDataException {
    @SuppressWarnings("unchecked") Users users;

    // Same condition as for groups: a named users file and the user flag, or just a warning.
    if (importMetaData.getUsers() != null && importMetaData.isImportUsers()) {
      ImportFileInfo usersFile = importMetaData.getUsers();
      FileUtils<Users> fileUtils = getPortalFileUtils();
      users = fileUtils.readFile(usersFile.getFileName(), resourceLoader);
      importUsers(users);
      LOGGER.warn(LogEvents.WARN.IMPORTED_USERS);
    } else {
      LOGGER.warn(LogEvents.WARN.IMPORTER_NO_USERS_IMPORTED);
    }
  }

  private void importServerTemplatesFromFiles(ImportMetaData importMetaData)
      throws FoundationException, IOException {
    if (importMetaData.getTemplates() != null && importMetaData.isImportServerTemplates()) {
      LOGGER.info("Start importing server templates.");
      // Server items go into the "[BBHOST]" context, honouring the per-item flags attached to each
      // file by readImportMetadata.
      importItemLists("[BBHOST]", importMetaData.getTemplates(), "server templates");
      LOGGER.warn(LogEvents.WARN.IMPORTED_ITEMS_TEMPLATE);
    } else {
      LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_IMPORTED_TEMPLATE);
    }
  }

  @SuppressWarnings("unchecked")
  private void importServerCatalogsFromFiles(ImportMetaData importMetaData)
      throws IOException, FoundationException {
    FileUtils<Catalog> catalogFileUtils = fileUtilsMap.get(Catalog.class);
    // check for existence of catalogs, and either import or don't import accordingly
    if (importMetaData.getCatalogs() != null && importMetaData.isImportCatalogs()) {
      LOGGER.info("Start importing server catalogs.");
      // read in catalogs from file
      for (ImportFileInfo catalogFile : importMetaData.getCatalogs()) {
        Catalog catalog = catalogFileUtils.readFile(catalogFile.getFileName(), resourceLoader);
        Rights rights = retrieveRights(catalogFile.getRightsFiles());
        // Every item in the catalog is passed to importItem under "[BBHOST]"; the importTheseItems
        // flags set on catalog files by readImportMetadata are not consulted on this path.
        importServerCatalog("[BBHOST]", catalog, rights);
      }
      LOGGER.warn(LogEvents.WARN.IMPORTED_ITEMS_SERVER_CATALOG);
    } else {
      LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_IMPORTED_SERVER_CATALOG);
    }
  }

  private void importServerContainersFromFiles(ImportMetaData importMetaData)
      throws FoundationException, IOException {
    if (importMetaData.getContainers() != null && importMetaData.isImportServerContainers()) {
      LOGGER.info("Start importing server containers.");
      importItemLists("[BBHOST]", importMetaData.getContainers(), "server containers");
      LOGGER.warn(LogEvents.WARN.IMPORTED_ITEMS_CONTAINERS);
    } else {
      LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_IMPORTED_CONTAINERS);
    }
  }

  private void importServerMasterPagesFromFiles(ImportMetaData importMetaData)
      throws FoundationException, IOException {

    // Master pages have no category flag, so a non-null page list is imported whenever it is
    // present.
    if (importMetaData.getPages() != null) {
      LOGGER.info("Start importing server master pages.");
      importItemLists("[BBHOST]", importMetaData.getPages(), "server master pages");
      LOGGER.warn(LogEvents.WARN.IMPORTED_ITEMS_MASTER_PAGES);
    } else {
      LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_IMPORTED_MASTER_PAGES);
    }
  }

  private void importServerWidgetsFromFiles(ImportMetaData importMetaData)
      throws FoundationException, IOException {

    if (importMetaData.getWidgets() != null && importMetaData.isImportServerWidgets()) {
      LOGGER.info("Start importing server widgets.");
      importItemLists("[BBHOST]", importMetaData.getWidgets(), "server widgets");
      LOGGER.warn(LogEvents.WARN.IMPORTED_ITEMS_WIDGETS);
    } else {
      LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_IMPORTED_WIDGETS);
    }
  }

  @SuppressWarnings({"unchecked"})
  private boolean importAllPortalFiles(ImportPortal importPortal)
      throws IOException, FoundationException {
    // A blank portal name throws and ends the whole import, whereas a missing file name only makes
    // this method return false.
    if (!StringUtils.hasText(importPortal.getName())) {
      LOGGER.error(LogEvents.ERROR.IMPORTER_PORTAL_NAME_IS_EMPTY);
      throw new FoundationRuntimeException("Imported Portal name cannot be empty");
    }

    FileUtils<Portal> fileUtils = fileUtilsMap.get(Portal.class);

    Portal importedPortal = null;
    boolean succeeded = false;
    String portalFileName = importPortal.getFileName();

    // Without a file name nothing is read and the portal counts as not imported.
    if (!StringUtils.isEmpty(portalFileName)) {
      LOGGER.debug("Import portal from {} and return it.", importPortal.getFileName());
      Portal portal = fileUtils.readFile(portalFileName, resourceLoader);

      List<String> rightsFileNames = importPortal.getRightsFiles();
      Rights portalRights = retrieveRights(rightsFileNames);

      // importPortalItem returns the parsed portal even when an existing portal was kept, so its
      // catalogs, pages, containers, widgets and links are still processed, with each existing
      // item skipped by name.
      importedPortal = importPortalItem(portal, portalRights, importPortal.isOverride());
      if (importedPortal != null) {
        // Items are stored under the name read from the portal file, not the name in the metadata
        // entry that selected it.
        String contextItemName = portal.getName();

        // Catalogs first, then pages, containers, widgets and links, each file applying its own
        // rights and item flags.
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

  private void importPortalCatalogsFromFiles(String contextItemName, ImportPortal importPortal)
      throws IOException, FoundationException {
    FileUtils<Catalog> catalogFileUtils = fileUtilsMap.get(Catalog.class);
    LOGGER.info("Start importing portal catalogs");
    // A missing catalog list only logs a warning; otherwise each listed catalog is read and saved
    // under the portal with the rights from its own rights files.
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
   * For each group a lookup decides: found means skip with a warning, not found means create, and
   * a create that reports a duplicate is logged instead of failing; any other exception propagates
   * and ends the import.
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
        // Flushing after every group, created or skipped, keeps the Hibernate session small during
        // large group files.
        flushAndClearSession();
      }
    }
  }

  /**
   * Same skip-or-create pattern as importGroups, keyed by username instead of name.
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

  private void importPortalCatalog(String contextItemName, Catalog portalCatalog,
                                   Rights catalogRights) throws FoundationException {

    // The whole catalog is saved in one call, with no per-item existence check; rights, when
    // present, are then set on each item through the service picked by its exact class, so an item
    // of an unlisted class throws.
    portalCatalogBusinessProcess.save(contextItemName, portalCatalog);

    if (catalogRights != null) {
      for (Item item : portalCatalog.getItems()) {
        @SuppressWarnings({"unchecked"})
        ItemBusinessService businessService = getItemBusinessService(item.getClass());
        businessService.updateRightsForItem(contextItemName, item.getName(), catalogRights);
      }
    }
  }


  /**
   * Unlike importPortalCatalog, each item goes through importItem, so existing names are skipped,
   * widget preferences are copied, and rights and flushes apply per item.
   */
  void importServerCatalog(String contextItemName, Catalog catalog, Rights rights)
      throws FoundationException {

    for (Item item : catalog.getItems()) {
      importItem(contextItemName, rights, item);
    }
  }

  Portal importPortalItem(Portal portal, Rights rights, boolean override)
      throws IOException, FoundationException {

    // Four cases: an absent portal is created; a present one with override is deleted and then
    // created; a present one without override is kept with a warning; rights are applied only when
    // the portal was created here.
    Portal existingPortal = null;
    boolean portalExists = false;
    try {
      // Existence is decided only by whether this lookup throws ItemNotFoundException.
      existingPortal = portalBusinessService.getPortal(portal.getName(), false);
      portalExists = true;
    } catch (ItemNotFoundException e) {
      LOGGER.debug("Portal {} does not exist yet. The portal can be imported.", portal.getName());
    }

    if (override && portalExists) {
      LOGGER.warn(LogEvents.WARN.IMPORTER_PORTAL_FOUND_OVERRIDDEN, existingPortal.getName());
      portalBusinessService.deletePortal(existingPortal.getName());
      portalExists = false;
    }

    if (portalExists) {
      LOGGER.warn(LogEvents.WARN.IMPORTER_PORTAL_FOUND_SKIPPED, portal.getName());
    } else {
      portalBusinessService.createPortal(portal);
      LOGGER.info("Portal created with name {}", portal.getName());

      if (rights != null) {
        portalBusinessService.updateRightsForPortal(portal.getName(), rights);
        LOGGER.debug("Portal rights for portal {} are updated.", portal.getName());
      }
    }

    // Children are imported in every case, with null rights, so only children not yet in the
    // portal are created.
    for (Item item : portal.getChildren()) {
      importItem(portal.getName(), null, item);
    }
    // Returns the portal parsed from the file, not the one stored or found in the content store.
    return portal;
  }

  private <T extends Item> void importItemLists(String contextItemName, List<ImportFileInfo> importFileList,
      String itemType) throws FoundationException, IOException {

    // A null file list only logs a warning; otherwise each file is read and imported in turn with
    // its own rights and flag map.
    if (importFileList == null) {
      LOGGER.warn(LogEvents.WARN.IMPORTER_NO_ITEMS_FOUND, itemType);
    } else {
      Rights rights;
      ItemList<T> itemList;

      FileUtils<ItemList<T>> fileUtils = getPortalFileUtils();
      for (ImportFileInfo importFile : importFileList) {
        // The guard avoids building the argument array when info logging is off.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Importing {} items in portal {} from {} with rights from {}", 
                    new Object[]{
                        itemType, contextItemName, importFile.getFileName(),
                        importFile.getRightsFiles()
                });
        }
        itemList = fileUtils.readFile(importFile.getFileName(), resourceLoader);
        rights = retrieveRights(importFile.getRightsFiles());
        Map<String, Boolean> importMap = importFile.getImportTheseItems();
        importItems(contextItemName, itemList, rights, importMap);
        // Clearing the list drops references to the imported items before the next file is read.
        itemList.clear();
      }
    }
  }

  <T extends Item> void importItems(String contextItemName, ItemList<T> itemList,
                                           Rights rights, Map<String, Boolean> importMap)
      throws FoundationException, IOException {
    // Items are taken in file order, and each one is imported only if shouldItemBeImported allows
    // its name.
    for (Item item : itemList) {
      String itemName = item.getName();
      boolean importIt = shouldItemBeImported(importMap, itemName);
      if (importIt) {
        importItem(contextItemName, rights, item);
      }
    }
  }

  /**
   * A null map means import everything; otherwise only names mapped to true qualify, so with
   * {a=true, b=false} item a is imported while b and an unlisted c are not.
   */
  private boolean shouldItemBeImported(Map<String, Boolean> importMap, String itemName) {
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

  private <T extends Item> void importItem(String portalName, Rights rights, T item)
      throws FoundationException {

    // Single path for every item: widget preferences first, then the server or portal route chosen
    // by the context name, then rights only if a new item was created.
    boolean itemImported;

    if (item instanceof Widget) {
      copyWidgetPreferences(item);
    }

    // The literal "[BBHOST]" selects the server catalog; any other name is treated as a portal
    // name.
    if ("[BBHOST]".equals(portalName)) {
      itemImported = importItemToServerCatalog(item);
    } else {
      itemImported = importItemToPortal(portalName, item);
    }

    // Rights are left alone for an item that already existed, so running the same import again
    // does not change rights on existing items.
    if (itemImported && rights != null) {
      ItemBusinessService<T> businessService = getItemBusinessService(item.getClass());
      businessService.updateRightsForItem(portalName, item.getName(), rights);
      LOGGER.debug("Rights for item {} updated.", item.getName());
    }

    //We need this at runtime to avoid large transactions which require lots of memory
    flushAndClearSession();
    // Counts this item towards the next ACL cache clear.
    flushAclCache();
  }

  private <T extends Item> void copyWidgetPreferences(T item) {

    // In command-line mode only a source ending in .html is read, from the classpath, and any
    // other source copies nothing; otherwise the resolved string, possibly null, is passed to the
    // widget process unchanged.
    String resolvedUrl = getSourceLocation(item);

    if (isCommandLineImport) {
      if (resolvedUrl != null && resolvedUrl.endsWith(TOKEN)) {
        // ClassPathResource strips a leading slash, so "/static/w.html" and "static/w.html"
        // resolve to the same classpath entry.
        Resource resource = new ClassPathResource(resolvedUrl);
        try {
          widgetBusinessProcess.copyWidgetPreferences(item, resource.getInputStream());
        } catch (IOException e) {
          // An unreadable classpath file ends the import with an unchecked exception naming the
          // path.
          throw new FoundationRuntimeException("Command Line Support, Import Widget, cannot Read the file : "
              + resolvedUrl, e);
        }
      }

    } else {
      widgetBusinessProcess.copyWidgetPreferences(item, resolvedUrl);
    }
  }

  private <T extends Item> boolean importItemToServerCatalog(T item)
      throws FoundationException {

    // The check runs before any change, so an existing server item is left untouched and false is
    // returned, which also skips its rights.
    Boolean itemExists = unsecuredItemDao.exists("[BBHOST]", item.getName());

    if (itemExists) {
      LOGGER.warn(LogEvents.WARN.IMPORTER_SERVER_ITEM_ALREADY_EXISTS, item.getName());
      return false;
    } else {

      // The context name is set before saving so the item is stored under the server context.
      item.setContextItemName("[BBHOST]");
      serverCatalogBusinessProcess.save(item);
      LOGGER.info("Server item {} of type {} created.", item.getName(), item.getItemType());
      return true;
    }
  }

  private <T extends Item> boolean importItemToPortal(String portalName, T item)
          throws FoundationException {

    // The context is set first because fixLinkItemRef looks up the link's target in the link's own
    // context.
    item.setContextItemName(portalName);
    if (item instanceof Link) {
      Link link = (Link) item;
      // Only state links have their ItemRef rewritten, and this happens before the existence
      // check, so it also runs for links that are then skipped.
      if (link.isStateLink()) {
        fixLinkItemRef(link);
      }
    }

    Boolean itemExists = unsecuredItemDao.exists(portalName, item.getName());
    if (itemExists) {
      LOGGER.warn(LogEvents.WARN.IMPORTER_PORTAL_ITEM_ALREADY_EXISTS, item.getName(), portalName);
      return false;
    } else {
      @SuppressWarnings({"unchecked"})
      ItemBusinessService<T> businessService = getItemBusinessService(item.getClass());
      // The service is chosen by the item's exact class; a subclass of a listed type makes
      // getItemBusinessService throw.
      businessService.createItem(portalName, item);

      // Children of a container are imported recursively into the same portal with no rights; a
      // child that already exists is skipped with a warning while its siblings continue.
      if (item instanceof BaseContainer) {
        for (Item childItem : (((BaseContainer) item).getChildren())) {
          importItemToPortal(portalName, childItem);
        }
      }
      LOGGER.info("Portal item {} of type {} created.", item.getName(), item.getItemType());
      return true;
    }
  }

  /**
   * Writes pending changes and empties the current session; it needs a current session, which the
   * transaction of startImport binds.
   */
  private void flushAndClearSession() {
    sessionFactory.getCurrentSession().flush();
    sessionFactory.getCurrentSession().clear();
  }

  private void flushAclCache() {
    flushAclCacheCounter++;
    // Example: calls 1 to 100 only raise the counter, call 101 clears the cache and resets the
    // counter to zero.
    if (flushAclCacheCounter > FLUSH_ACL_COUNT) {
      foundationAclService.clearCache();
      flushAclCacheCounter = 0;
    }
  }

  private ItemBusinessService getItemBusinessService(Class clazz) {
    ItemBusinessService service;

    // Matches the runtime class exactly rather than by instanceof, so any class not listed here,
    // including a subclass, is logged and rejected with an unchecked exception.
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

    } else if (ContentRepository.class.equals(clazz)) {
      service = contentRepositoryBusinessService;

    } else {
      LOGGER.error(LogEvents.ERROR.IMPORTER_SERVICE_NOT_FOUND, clazz.getName());
      throw new FoundationRuntimeException("BusinessService for " + clazz.getName()
          + " cannot be returned");
    }
    return service;
  }

  /**
   * startImport overwrites this value from the metadata, so a value set before that call does not
   * survive an import.
   */
  public void setCommandLineImport(boolean pIsCommandLineImport) {
    isCommandLineImport = pIsCommandLineImport;
  }

  @Override
  public void setResourceLoader(ResourceLoader pResourceLoader) {
    this.resourceLoader = pResourceLoader;
  }

  /**
   * Class to read file XML.
   *
   * The processing of this files into objects are performed by the associated unmarshaller.
   *
   * @param <T> The Object to be returned
   */
  private final class FileUtils<T> {

    private final Unmarshaller unmarshaller;

    public FileUtils(Unmarshaller pUnmarshaller) {
      this.unmarshaller = pUnmarshaller;
    }

    public T readFile(String fileName, ResourceLoader pResourceLoader)
        throws IOException {

      // The location is the import directory, the platform separator and the file name, resolved
      // by the resource loader passed in.
      String location = ImporterImpl.this.getFilePath() + File.separator + fileName;
      Resource itemResource = pResourceLoader.getResource(location);

      // getURI can throw IOException for a resource without a URI, before the stream is opened.
      LOGGER.debug("Reading from file: {}", itemResource.getURI());
      T constructedItem = null;
      InputStream inputStream = null;
      try {
          inputStream = itemResource.getInputStream();
          // The cast to T is unchecked, so a document of an unexpected type surfaces as
          // ClassCastException where the caller assigns the result.
          constructedItem = (T) unmarshaller.unmarshal(new StreamSource(inputStream));
      } catch (UnmarshallingFailureException ufe) {
          // Rethrown with the full location added to the message; the finally block still closes
          // the stream.
          throw new UnmarshallingFailureException("Failed to unmarshall file: " + location, ufe);
      } finally {
          if (inputStream != null) {
               inputStream.close();
          }
      }
      return constructedItem;
    }
  }

  // must substitute reference to referenced item uuid
  private void fixLinkItemRef(final Link link) {

    try {
      // Looks up the target by the link's context and its ItemRef name, then stores the target's
      // uuid under ItemRef; if the target is missing the link keeps its name reference and only a
      // debug line is logged.
      Item item = unsecuredItemDao.getByContextItemNameItemName(link.getContextItemName(), link
          .getItemRef());
      // The old definition is removed first so the new one replaces it instead of being added next
      // to it.
      link.getPropertyDefinitions().remove("ItemRef");
      link.setProperty(new PropertyDefinition("ItemRef",
          (BasePropertyValue) new StringPropertyValue(item.getUuid())));

    } catch (ItemNotFoundException e) {
      LOGGER.debug("Referenced item {} not found for link {}.", link.getItemRef(), link.getName());
    }
  }

  /*
     Returns the widget's "src" property, or null when it is not set.
     A source starting with "/" is returned as is; otherwise any $(contextRoot)
     placeholder is stripped from it.
     */
    private String getSourceLocation(Item pWidget) {
        // The cast assumes that src, when present, holds a string property value.
        StringPropertyValue propertyValue
                = (StringPropertyValue) pWidget.getProperty("src");
        String sourceLocation = null;
        if (propertyValue != null) {
            sourceLocation = propertyValue.getValue();
            if (sourceLocation.startsWith("/")) {
                return sourceLocation;
            } else {
                // Example: "$(contextRoot)/static/w.html" becomes "/static/w.html", while
                // "/static/w.html" is returned unchanged by the branch above.
                return sourceLocation.replaceAll("\\$\\(contextRoot\\)", "");
            }
        }

        return sourceLocation;
    }

}
