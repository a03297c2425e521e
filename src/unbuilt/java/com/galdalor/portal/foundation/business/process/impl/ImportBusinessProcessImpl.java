/*
 * Imports exported portal content into the server. An ExportBundle is read from an XML file, built
 * from a widget archive, or passed in directly. Its items are written at server level first
 * (templates, server catalog items, groups) and then at portal level (portals, portal catalog
 * items, pages, containers, widgets, links, rights). importBundles also validates the bundle and
 * picks a mode from its content; depending on that mode it writes archive resources or content
 * types and subscribes the imported server items to the named portals. A cancellation flag read
 * through CancelImportDao is checked between items, and a shared counter flushes and clears the
 * Hibernate session every 101 counted steps.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.caching.BackbaseCacheManager;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.exceptions.ImportCancelledException;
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
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemConflictException;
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
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.domain.publishing.BundleRight;
import com.galdalor.portal.foundation.integration.persistence.api.CancelImportDao;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;
import com.galdalor.portal.foundation.integration.resource.WidgetDefinitionData;
import com.galdalor.portal.foundation.integration.resource.impl.ContentTypesResourceWriter;
import com.galdalor.portal.foundation.security.PropertyDefinitionRight;
import com.galdalor.portal.foundation.security.Right;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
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
 * @see ImportBusinessProcess
 */
@Service("importBusinessProcess")
public class ImportBusinessProcessImpl implements ImportBusinessProcess, ResourceLoaderAware {

	/**
	 * Chosen by getImportMode from the bundle's content and the resource archive. importBundles
	 * uses it to decide whether resources or content types are written and whether imported server
	 * items are added to portal catalogs; PORTAL_IMPORT does neither.
	 */
	private static enum ImportMode {
		PORTAL_IMPORT, MODEL_ONLY_IMPORT, MODEL_AND_RESOURCES_IMPORT, CONTENTTYPE_IMPORT
	}

	/**
	 * Used for both debug tracing of each item and error events from LogEvents, which take the
	 * item name, its context and the cause message as arguments.
	 */
	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ImportBusinessProcessImpl.class);

	/**
	 * General item service, used for portal pages, containers and widgets, for reading
	 * untransformed items and children, and for reading and writing rights.
	 */
	@Autowired
	private ItemBusinessService<Item> itemBusinessService;

	@Autowired
	private PortalBusinessService portalBusinessService;

	@Autowired
	private ServerCatalogBusinessProcess serverCatalogBusinessProcess;

	@Autowired
	private PortalCatalogBusinessProcess portalCatalogBusinessProcess;

	@Autowired
	private GroupBusinessService groupBusinessService;

	/**
	 * Same service interface as itemBusinessService but typed for templates; importTemplates is
	 * its only user here.
	 */
	@Autowired
	private ItemBusinessService<Template> templateBusinessService;

	/**
	 * Chosen instead of itemBusinessService whenever the item is a Link, and also used to look up
	 * links pointing at a page and to refresh link tree rights per portal.
	 */
	@Autowired
	private LinkBusinessService linkBusinessService;

	@Autowired
	private UUIDGenerationService uuidGenerationService;

	@Autowired
	private WidgetBusinessProcess widgetBusinessProcess;

	@Autowired
	private ApplicationConfiguration applicationConfiguration;

	/**
	 * Gives access to the current Hibernate session, which flushAndClearSession flushes and clears
	 * during large imports.
	 */
	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Writes the resource archive for model-and-resources imports and extracts widget definition
	 * data when no portal server bundle file exists; its class is also passed to importTagHelper.
	 */
	@Autowired
	private ResourceWriter resourceWriter;

	/**
	 * Writes the archive for content type imports, fed a typeDefinitionName parameter taken from
	 * the first server content type.
	 */
	@Autowired
	private ContentTypesResourceWriter contentTypesResourceWriter;
	
	@Autowired
	private ImportTagHelper importTagHelper;

	/**
	 * JAXB unmarshaller that turns both the uploaded bundle file and the file read from the import
	 * directory into an ExportBundle.
	 */
	@Autowired
	@Qualifier("jaxb2Unmarshaller")
	private Jaxb2Marshaller unmarshaller;

	/**
	 * Injected by Spring through setResourceLoader, since the class implements
	 * ResourceLoaderAware; readExportBundle needs it to resolve the configured import directory.
	 */
	private ResourceLoader resourceLoader;

	/**
	 * Used for existence checks that decide between update and create; portal existence is checked
	 * as an item named after the portal in the [BBHOST] context.
	 */
	@Autowired
	@Qualifier("unsecuredItemDao")
	private UnsecuredItemDao unsecuredItemDao;

	/**
	 * Validates a bundle on its own when no resource archive exists.
	 */
	@Autowired
	private ImportValidator importValidator;

	/**
	 * Validates a bundle together with its resource archive when the archive exists.
	 */
	@Autowired
	private ItemImportValidator itemImportValidator;
	
	/**
	 * Stores the cancellation flag: cancelImport sets it, checkImportCancellation reads it, and
	 * handleImportCancelled clears it.
	 */
	@Autowired
	private CancelImportDao cancelImportDao;

	/**
	 * The counter below is incremented by flushAndClearSession and only reset when it passes this
	 * limit or when importBundle starts, so the flush happens on the 101st counted step. The
	 * counter is an instance field shared by every call on this bean.
	 */
	private static final int FLUSH_SESSION_COUNT = 100;

	// The session is flushed and cleared every time this counter maxes out
	private int flushSessionCounter = 0;

	/**
	 * Fixed-size list built once in the constructor; invalidateRelevantCaches clears each cache in
	 * it after resources or content types are written, so cached pages, widgets and models are
	 * rebuilt from the imported data.
	 */
	private final List<Cache> cachesToInvalidate;

	/**
	 * Looks up eight caches by name from the qualified cache manager at construction time; the
	 * lookups happen once, so the list holds whatever objects the manager returned then.
	 */
	@Autowired
	public ImportBusinessProcessImpl(
			@Qualifier("backbaseCacheManager")
			final BackbaseCacheManager backbaseCacheManager) {
		cachesToInvalidate = Arrays.asList(
				backbaseCacheManager.getCache("urlLevelCache"),
				backbaseCacheManager.getCache("webCache"),
				backbaseCacheManager.getCache("globalModelCache"),
				backbaseCacheManager.getCache("gModelCache"),
				backbaseCacheManager.getCache("widgetChromeStaticCache"),
				backbaseCacheManager.getCache("retrievedWidgetCache"),
				backbaseCacheManager.getCache("widgetCache"),
				backbaseCacheManager.getCache("serverSideClosureCache"));
	}

	/**
	 * Reads the file named by the import-portal configuration setting from the import directory
	 * and imports it. IOException from reading or closing the stream is logged with the file name
	 * and wrapped in an ImportException.
	 */
	@Override
	public void importPortalFromFileSystem() throws ImportException {
		String importPortalFileName = applicationConfiguration.getImportPortalFile();
		try {
			ExportBundle exportBundle = readExportBundle(importPortalFileName);
			importBundle(exportBundle);
		} catch (IOException e) {
			LOGGER.error(LogEvents.ERROR.READING_IMPORT_FILE_FAILED, new Object[]{importPortalFileName, e.getMessage()});
			throw new ImportException("Error reading import file " + importPortalFileName, e);
		}
	}

	/**
	 * Runs inside one transaction that rolls back on any exception, so a failure in any step
	 * undoes the whole bundle import, including the server-level part.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@Override
	public void importBundle(ExportBundle pExportBundle) throws ImportException {
		// Reset so flushing is counted from the start of this import rather than continuing from
		// an earlier one.
		flushSessionCounter = 0;
		// Clears any cancellation flag left by an earlier request before work begins; otherwise
		// the first checkImportCancellation call would stop this import straight away.
		handleImportCancelled();
		try {
			importServerLevel(pExportBundle);
			importPortalLevel(pExportBundle);
		} catch (ImportCancelledException ex) {
			// On cancellation the flag is cleared again and the exception is rethrown unchanged,
			// so the transaction rolls back and the next import starts without a pending cancel.
			handleImportCancelled();
			throw ex;
		}
	}

	/**
	 * Order matters. Context names are overridden before anything is written. Portals are
	 * recreated before their catalog items and items. Rights are applied once the items exist.
	 * Master page links are created after that so they can copy page rights, and link rights are
	 * refreshed last.
	 */
	private void importPortalLevel(final ExportBundle pExportBundle) throws ImportException {
		overrideContext(pExportBundle);
		createPortals(pExportBundle.getPortals());
		createPortalCatalogItems(pExportBundle);
		createPortalItems(pExportBundle);
		updateRights(pExportBundle.getBundleRights());
		createMissingMasterPageLinks(pExportBundle);
		refreshLinkRights(pExportBundle.getPortals());
	}

	/**
	 * Refreshes link tree rights once per portal of the bundle and then empties the given list.
	 * The first FoundationException stops the loop and is wrapped with the portal name.
	 */
	private void refreshLinkRights(final List<Portal> portals) throws ImportException {
		for (Portal portal : portals) {
			try {
				linkBusinessService.refreshLinkTreeRights(portal.getName());
			} catch (FoundationException e) {
				throw new ImportException("Could not refresh root links rights for Portal " + portal.getName(), e);
			}
		}
		portals.clear();
	}

	/**
	 * Templates and server catalog items are imported before groups. Each helper empties the lists
	 * it has processed.
	 */
	private void importServerLevel(final ExportBundle pExportBundle) throws ImportException {
		importServerCatalogItems(pExportBundle);
		importGroups(pExportBundle.getGroups());
	}

	/**
	 * Creates a link under the master page root for every portal page of the
	 * bundle that has no link referring to it yet.
	 * 
	 * @param pExportBundle
	 * @throws ImportException
	 */
	private List<Link> createMissingMasterPageLinks(ExportBundle pExportBundle) throws ImportException {
		// Nothing is ever added to this list, so the method returns an empty list whatever it
		// creates.
		List<Link> links = new ArrayList<Link>();
		for (Page masterPage : pExportBundle.getPortalPages()) {
			// A page counts as linked when any link refers to its UUID; only pages with no such
			// link get a new one, so running the import twice does not add a second link.
			List<Link> linksToMasterPage = linkBusinessService.getLinksReferringTo(masterPage.getUuid());
			if (linksToMasterPage.isEmpty()) {
				//
				// Create link
				//
				Link link = new Link();
				// A random UUID in the name keeps each generated link name distinct, for example
				// link_ followed by a fresh 36-character UUID.
				link.setName("link_" + UUID.randomUUID().toString());
				link.setContextItemName(masterPage.getContextItemName());
				link.setParentItemName("masterpage_root");
				link.setProperty(new com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition(
						"SecuritySameAsParent",
						new BooleanPropertyValue(Boolean.TRUE)));
				link.setProperty(new com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition(
						"sectionName", new StringPropertyValue(masterPage.getName())));
				link.setProperty(new com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition(
						"title", new StringPropertyValue(masterPage.getTitle())));
				link.setProperty(new com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition(
						"order", new DoublePropertyValue(0.0)));
				// The page reference is stored as a string property whose type is set to uuidRef,
				// so it holds the page UUID rather than its name.
				StringPropertyValue ItemRef = new StringPropertyValue(masterPage.getUuid());
				ItemRef.setType("uuidRef");
				link.setProperty(new com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition(
						"ItemRef", ItemRef));
				link.setProperty(new com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition(
						"itemType", new StringPropertyValue("page")));
				try {
					// The link is created in the page's own context, and the rights are then
					// copied from that page.
					linkBusinessService.createItem(link.getContextItemName(), link);
					//
					// updating rights for the new links
					//
					List<Right<? extends Sid>> rights = itemBusinessService.getRightsForItem(
							masterPage.getContextItemName(), masterPage.getName());
					//
					// removing property rights
					//
					for (Iterator<Right<? extends Sid>> rightsIterator = rights.iterator(); rightsIterator.hasNext();) {
						Right<? extends Sid> right = rightsIterator.next();
						if (right instanceof PropertyDefinitionRight) {
							rightsIterator.remove();
						}
					}
					linkBusinessService.updateRightsForItem(link.getContextItemName(), link.getName(), rights);
				} catch (FoundationException e) {
					LOGGER.error(LogEvents.ERROR.UPDATING_RIGHTS_DURING_IMPORT_FAILED, new Object[]{masterPage.getUuid(),
							masterPage.getContextItemName(), e.getMessage()});
					throw new ImportException("Error creating link for " + masterPage.getName(), e);
				}
			}
		}
		return links;
	}

	/**
	 * Method supports importing bundles with or without resources. In case
	 * resources are included (pResourceBundle.exists()) they will be added
	 * apart from possible newer (higher version) items in the bundle. In case
	 * no resources are included (!pResourceBundle.exists()) only the model parts
	 * of the bundle will be imported Goal is to work with minimal duplicate info
	 * coming from ExportBundles.
	 * 
	 * @param pPortalServerBundle
	 *            Definitions of portal or model items
	 * @param pResourceBundle
	 *            Archive with actual widget files (html, js, images, etc.)
	 * @param pPortalsToAddTo
	 *            List of portal names to add items to.
	 * @return list of portals that were not found (and therefore skipped)
	 * @throws ImportValidatorException
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@Override
	public List<String> importBundles(File pPortalServerBundle, File pResourceBundle, String[] pPortalsToAddTo)
			throws ImportException {
		// The whole body sits in one try so that ResourceWriteException becomes ImportException
		// and cancellation always clears the flag before it propagates.
		try {
			handleImportCancelled();
			//
			// Extract exportbundle
			//
			ExportBundle modelBundle = createExportBundle(pPortalServerBundle, pResourceBundle);
			// Validation runs before any write, so an invalid bundle fails with
			// ImportValidatorException and nothing is stored.
			validateExportBundle(modelBundle, pResourceBundle);

			ImportMode importMode = getImportMode(modelBundle, pResourceBundle);
			//
			// Preparing the portal level bundle, used for importing into each
			// of the given portals.
			//
			ExportBundle prototypeBundle = new ExportBundle(modelBundle);
			prototypeBundle.getServerPages().clear();
			prototypeBundle.getServerContainers().clear();
			prototypeBundle.getServerWidgets().clear();
			prototypeBundle.getContentItemRefs().clear();
			prototypeBundle.getTemplates().clear();
			prototypeBundle.getServerContentTypes().clear();
			prototypeBundle.getServerContentRepositories().clear();

			checkImportCancellation();

			//
			// Do an import at the server catalog level
			//

			importServerLevel(modelBundle);
			// With target portals, each existing portal gets its own copy of the prototype,
			// retargeted with setOverrideContextItemName; portals that do not exist are skipped
			// silently here and reported later by addServerCatalogItemsToPortalCatalog. With no
			// targets, the bundle is imported at portal level as given.
			if (pPortalsToAddTo.length > 0) {
				//
				// Importing at portal level in each of the given portals that exist
				//
				for (String portalToAddTo : pPortalsToAddTo) {
					if (portalExists(portalToAddTo)) {
						ExportBundle cloned = new ExportBundle(prototypeBundle);
						cloned.setOverrideContextItemName(portalToAddTo);
						importPortalLevel(cloned);
					}
				}
			} else {
				importPortalLevel(modelBundle);
			}
			// conditional import: with or without resources.
			
			if(importMode == ImportMode.MODEL_AND_RESOURCES_IMPORT){
				importResources(modelBundle, pResourceBundle);
			}else if (importMode == ImportMode.CONTENTTYPE_IMPORT) {
				importUnderContentRepository(modelBundle.getServerContentTypes());
				importContentTypes(modelBundle, pResourceBundle);
			}

			checkImportCancellation();

			// Every mode except PORTAL_IMPORT reaches this branch, and its return value lists the
			// target portals that were not found. For example, targets {a, b} where only a exists
			// subscribe the server widgets, containers and content types to a and return [b].
			if (importMode == ImportMode.MODEL_ONLY_IMPORT || importMode == ImportMode.MODEL_AND_RESOURCES_IMPORT || importMode == ImportMode.CONTENTTYPE_IMPORT) {
				//
				// Auto subscribing:
				// All imported items are automatically added to the catalogs of
				// the given portals.
				// Note: Not needed for portal level import
				//
				List<Item> autoSubsribeItems = new ArrayList<Item>();
				autoSubsribeItems.addAll(modelBundle.getServerWidgets());
				autoSubsribeItems.addAll(modelBundle.getServerContainers());
				autoSubsribeItems.addAll(modelBundle.getServerContentTypes());
				return addServerCatalogItemsToPortalCatalog(autoSubsribeItems, pPortalsToAddTo);
			}
		} catch (ResourceWriteException e) {
			throw new ImportException(e.getMessage(), e);
		} catch (ImportCancelledException e) {
			// the import was cancelled: the cancellation flag is cleared and the
			// exception is rethrown so the transaction is rolled back.
			handleImportCancelled();
			throw e;
		}
		// Only PORTAL_IMPORT reaches this line, and it never reports missing portals.
		return Collections.emptyList();
	}
	
	
	/** 
	 * Set flag, that informs, that import should be cancelled.
	 */
	@Override
	public void cancelImport() {
		// The flag is set only when it is not already set, so repeated cancel requests write it
		// once. An SQLException is logged and rethrown unchecked.
		try {
			if (!cancelImportDao.isImportCancelled()) {
				cancelImportDao.informAboutImportCancellation();	
			}	
		} catch (SQLException e) {
			LOGGER.error(LogEvents.ERROR.SQL_EXCEPTION, e);
			throw new FoundationRuntimeException(e);
		} 
	}

	/** 
	 * Perform the check if import is cancelled or not.
	 * 
	 * @throws ImportCancelledException - if import was cancelled
	 */
	private void checkImportCancellation() throws ImportCancelledException {
		// Cancellation is cooperative. It takes effect only where this method is called: before
		// each server catalog item, before each portal item, and twice in importBundles.
		// Templates, groups, portal catalog items and rights are not checked.
		try {
			if (cancelImportDao.isImportCancelled()) {
				throw new ImportCancelledException();	
			}		
		} catch (SQLException e) {
			LOGGER.error(LogEvents.ERROR.SQL_EXCEPTION, e);
			throw new FoundationRuntimeException(e);
		}
	}
	
	/**
	 * Clean cancelled import information
	 */
	private void handleImportCancelled() {
		// Clears the flag and logs that the import was cancelled. This runs both at the start of
		// an import and after a cancellation, so the log line also appears on normal starts.
		try {
			cancelImportDao.cleanImportCancellation();
			LOGGER.info("Import cancelled");
		} catch (SQLException e) {
			LOGGER.error(LogEvents.ERROR.SQL_EXCEPTION, e);
			throw new FoundationRuntimeException(e);
		}
	}

	/**
	 * Checks are made in order of precedence. Any portal in the bundle makes it PORTAL_IMPORT;
	 * otherwise any server content type makes it CONTENTTYPE_IMPORT; otherwise an existing archive
	 * file gives MODEL_AND_RESOURCES_IMPORT; and only then is it MODEL_ONLY_IMPORT. A bundle with
	 * both portals and an archive therefore never writes resources.
	 */
	private ImportMode getImportMode(final ExportBundle pModelBundle, final File pResourceBundle) {
		ImportMode importMode;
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

	/**
	 * Adds the given content types as children of every content repository
	 * in the server catalog.
	 * 
	 * @param contentTypes
	 * @throws ImportException
	 */
	private void importUnderContentRepository(final List<ContentType> contentTypes) throws ImportException {
		//
		// Select all content repositories of the server catalog
		//
		Filter filter = new Filter();
		// The filter matches server catalog items whose type equals the content repository item
		// type.
		filter.addFilterDefinition(new FieldFilterDefinition("type", FilterDefinition.ComparisonParameter.EQUALS, ContentRepository.ITEM_TYPE));
		
		try {
			List<Item> sharedRepositories = serverCatalogBusinessProcess.getItems(filter);
			for (Item repository : sharedRepositories) {
				// Each content type is added under each repository, so two repositories and three
				// types give six calls to addItemToContentRepository.
				for (ContentType contentType : contentTypes) {
					addItemToContentRepository(repository.getName(), contentType);
					
				}
			}
		} catch (FoundationException e) {
			// A FoundationException from this block is logged only at debug level and not
			// rethrown, so the import continues without the repository children.
			LOGGER.debug("error occured while fetching content Repositories item", e.getCause());
		}

	}

	/**
	 * Create an export bundle from the given bundles.
	 * <p>
	 * If the portal server bundle doesn't exist, a default bundle holding a
	 * single widget is built from the resource bundle.
	 * 
	 * @param pPortalServerBundle
	 *            Bundle containing Portal Server items.
	 * @param pResourceBundle
	 *            Bundle containing Widget binaries and resources.
	 * @return An export bundle containing configuration for import.
	 * @throws ResourceWriteException
	 *             If anything fails while creating the export bundle.
	 */
	private ExportBundle createExportBundle(final File pPortalServerBundle, final File pResourceBundle)
			throws ResourceWriteException {
		ExportBundle exportBundle;
		// When the portal server bundle file exists it is unmarshalled as XML. Otherwise a
		// one-widget bundle is built from the resource archive's index HTML, which requires the
		// archive to exist.
		if (pPortalServerBundle.exists()) {
			exportBundle = (ExportBundle) unmarshaller.unmarshal(new StreamSource(pPortalServerBundle));
		} else {
			WidgetDefinitionData widgetDefinitionData = resourceWriter.extractWidgetDefinitionData(pResourceBundle);
			exportBundle = createDefaultExportBundle(widgetDefinitionData);
		}
		return exportBundle;
	}

	/**
	 * Depending on existence of resources, invoke the appropriate validation
	 * 
	 * @param pExportBundle
	 * @param pResourceBundle
	 * @throws ImportValidatorException
	 */
	private void validateExportBundle(final ExportBundle pExportBundle, final File pResourceBundle)
			throws ImportValidatorException {
		// The existence of the archive chooses the validator. IOException from archive validation
		// is logged and wrapped. An invalid response from either validator is carried inside the
		// thrown ImportValidatorException.
		if (pResourceBundle.exists()) {
			ImportValidatorResponse validateResponse;
			try {
				validateResponse = itemImportValidator.validate(pExportBundle, pResourceBundle);
			} catch (IOException e) {
				LOGGER.warn(LogEvents.WARN.WIDGET_IMPORT_FAILED, new Object[]{e.getMessage(), e});
				throw new ImportValidatorException(e.getMessage(), e);
			}
			if (!validateResponse.isValid()) {
				LOGGER.warn(LogEvents.WARN.WIDGET_IMPORT_FAILED, new Object[]{"Resources could not be resolved"});
				throw new ImportValidatorException("Resources could not be resolved", validateResponse);
			}
		} else {
			ImportValidatorResponse validateResponse = importValidator.validate(pExportBundle);
			if (!validateResponse.isValid()) {
				throw new ImportValidatorException("Resources could not be resolved", validateResponse);
			}

		}
	}

	@Override
	public void setResourceLoader(ResourceLoader pResourceLoader) {
		// Called by Spring after construction; readExportBundle depends on it being set.
		this.resourceLoader = pResourceLoader;
	}

	/**
	 * Method copies an import item, by instantiating a new object using reflection.
	 * @param portalName
	 * @param item
	 * @throws ImportException
	 */
	private void addItemToPortalCatalog(final String portalName, Item item) throws ImportException {
		try {
			//removing properties from source item
			Item itemToPost = item.getClass().newInstance();
			itemToPost.setName(item.getName());
			itemToPost.setExtendedItemName(item.getName()); // fetching it always with extendedItemName
			Catalog catalogToPost = new Catalog();
			catalogToPost.add(itemToPost);
			
			// Portal names may arrive URL-encoded and are decoded as UTF-8, so my%20portal becomes
			// my portal before lookup and save.
			String decodedPortalName = URLDecoder.decode(portalName, "UTF-8");
			try {
				// A successful get means the item is already in that portal's catalog and nothing
				// is written; only ItemNotFoundException leads to save, so repeated imports do not
				// add the same item twice.
				portalCatalogBusinessProcess.get(decodedPortalName, item.getName());
				LOGGER.debug("Item {} already exists in portal {}", item.getName(), decodedPortalName);
			} catch (ItemNotFoundException e) {
				LOGGER.info("Adding item {} to portal {}", item.getName(), decodedPortalName);
				portalCatalogBusinessProcess.save(decodedPortalName, catalogToPost);
			}

		} catch (InstantiationException e) {
			throw new ImportException("Error creating item clone", e);
		} catch (IllegalAccessException e) {
			throw new ImportException("Error creating item clone", e);
		} catch (UnsupportedEncodingException e) {
			throw new ImportException("UTF-8 encoding is not supported on the platform", e);
		} catch (FoundationException e) {
			LOGGER.error(LogEvents.ERROR.ADDING_CATALOG_ITEM_DURING_IMPORT_FAILED, new Object[]{item.getName(), portalName,
					e.getMessage()});
			throw new ImportException("Error creating " + item.getName() + " in portal " + portalName, e);
		}
	}
	
	/**
	 * Creates a child of a content repository that extends the given content type, skipping it
	 * when a server catalog item with the derived name already exists.
	 */
	private void addItemToContentRepository(final String parentName, ContentType item) throws ImportException {
		try {
			//removing properties from source item
			Item itemToPost = item.getClass().newInstance();
			// The child name combines the type and repository names, so type article under
			// repository repo1 is stored as article_repo1. Distinct repositories therefore get
			// distinct children of the same type.
			itemToPost.setName(item.getName()+ "_" + parentName);
			itemToPost.setExtendedItemName(item.getName()); 
			itemToPost.setParentItemName(parentName);
			
			try {
				serverCatalogBusinessProcess.get(itemToPost.getName());
				LOGGER.debug("Item {} already exists as child of content Repository {}", itemToPost.getName(), parentName);
			} catch (ItemNotFoundException e) {
				LOGGER.info("Adding item {} to contentRepository {}", itemToPost.getName(), parentName);
				serverCatalogBusinessProcess.save(itemToPost);			
			}

		} catch (InstantiationException e) {
			throw new ImportException("Error creating item clone", e);
		} catch (IllegalAccessException e) {
			throw new ImportException("Error creating item clone", e);
		} catch (FoundationException e) {
			LOGGER.error(LogEvents.ERROR.CREATING_SERVER_CATALOG_ITEM_DURING_IMPORT_FAILED, new Object[]{item.getName(),
					e.getMessage()});
			throw new ImportException("Error creating item under contentRepository " + parentName, e);
		}
	}

	/**
	 * Adds the property with the given value to the specified widget,
	 * if it doesn't already contain such property.
	 * 
	 * @param wgt - The widget, to which the property should be added.
	 * @param propName - The name of the property.
	 * @param value - The value of the property.
	 */
	private void addProperty(final Widget wgt, final String propName, final BasePropertyValue<?> value) {
		// An existing property with the same name is never overwritten, so values set earlier on
		// the widget take precedence over the value passed in.
		if (!wgt.getPropertyKeys().contains(propName)) {
			PropertyDefinition propertyDefinition = new PropertyDefinition(propName, value);
			wgt.setProperty(propertyDefinition);
		}
	}

	/**
	 * Method adds the specified items to the catalogs of all given portals.
	 * 
	 * @param serverItems items which will be added to the portal catalogs.
	 * @param portalsToAddTo portal names
	 * @return list of portals that were not found (and therefore skipped)
	 */
	private <T extends Item> List<String> addServerCatalogItemsToPortalCatalog(final List<T> serverItems,
			final String[] portalsToAddTo) throws ImportException {
		// Capacity is the number of requested portals, the most that can be missing. A
		// FoundationException while adding stops the loop through the ImportException thrown by
		// addItemToPortalCatalog.
		List<String> missingPortals = new ArrayList<String>(portalsToAddTo.length);
		for (String portalToAddTo : portalsToAddTo) {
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
	 * Builds a bundle holding a single deployed widget in the [BBHOST] context from a resource
	 * archive that has no portal server bundle. The bundle ID and bundle name share one random
	 * UUID, and the widget gets a second one.
	 */
	private ExportBundle createDefaultExportBundle(WidgetDefinitionData widgetDefinitionData) {
		ExportBundle bundle = new ExportBundle();
		String uuid = uuidGenerationService.getRandomUUID();
		bundle.setBundleId(uuid);
		bundle.setBundleName(uuid);

		Widget widget = new Widget();
		widget.setContextItemName("[BBHOST]");
		// The widget name comes from the folder that holds the index HTML, for example
		// widgets/foo/index.html gives foo.
		String widgetName = getNameFromIndexHtmlPath(widgetDefinitionData.getIndexPath());
		widget.setName(widgetName);
		widget.setUuid(uuidGenerationService.getRandomUUID());
		widget.setState(State.DEPLOYED);

		bundle.addItem(widget);

		// src is added before the preferences are copied, and the remaining defaults are added
		// after. Because addProperty skips names already present, any property the widget already
		// has by then is kept over these defaults.
		addProperty(widget, "src", new StringPropertyValue("$(contextRoot)/"
				+ widgetDefinitionData.getIndexPath()));

		ByteArrayInputStream input = new ByteArrayInputStream(widgetDefinitionData.getIndexHtmlBytes());

		// The index HTML bytes are wrapped in an in-memory stream so copyWidgetPreferences can
		// read them as input.
		widgetBusinessProcess.copyWidgetPreferences(widget, input);

		addProperty(widget, "title", new StringPropertyValue(widgetName));
		addProperty(widget, "order", new DoublePropertyValue(0.0));
		addProperty(widget, "area", new StringPropertyValue("0"));
		addProperty(widget, "TemplateName", new StringPropertyValue("Standard_Widget"));
		addProperty(widget, "widgetChrome", new StringPropertyValue(
				"$(contextRoot)/static/backbase.com.2012.aurora/html/chromes/widget_default.html"));
		addProperty(widget, "thumbnailUrl", new StringPropertyValue(
				"$(contextRoot)/static/backbase.com.2012.aurora/media/icons/icons-pmwidgets_bbwidget.png"));
		return bundle;
	}

	/**
	 * Creates the portal through the portal service; a FoundationException is logged with the
	 * portal name and wrapped.
	 */
	private void createPortal(Portal pPortal) throws ImportException {
		try {
			portalBusinessService.createPortal(pPortal);
			LOGGER.debug("Created portal " + pPortal.getName());
		} catch (FoundationException e) {
			LOGGER.error(LogEvents.ERROR.CREATING_PORTAL_DURING_IMPORTING_FAILED, new Object[]{pPortal.getName(), e.getMessage()});
			throw new ImportException("Couldn't create portal " + pPortal.getName(), e);
		}
	}

	/**
	 * Updates the catalog item when an item with that name exists in its context; otherwise saves
	 * it wrapped in a one-item Catalog. Either failure is logged with item and portal and wrapped
	 * in an ImportException.
	 */
	private void createPortalCatalogItem(Item pItem) throws ImportException {
		LOGGER.debug("Attempting to create portal catalog item " + pItem.getName() + " for context "
				+ pItem.getContextItemName());
		if (unsecuredItemDao.exists(pItem.getContextItemName(), pItem.getName())) {
			try {
				portalCatalogBusinessProcess.update(pItem.getContextItemName(), pItem.getName(), pItem);
				LOGGER.debug("Updated portal catalog item " + pItem.getName() + ", portal " + pItem.getContextItemName());
			} catch (FoundationException fe) {
				LOGGER.error(LogEvents.ERROR.UPDATING_CATALOG_ITEM_DURING_IMPORT_FAILED, new Object[]{pItem.getName(),
						pItem.getContextItemName(), fe.getMessage()});
				throw new ImportException("Error updating catalog item " + pItem.getName() + " for portal "
						+ pItem.getContextItemName(), fe);
			}
		} else {
			Catalog catalog = new Catalog();
			catalog.add(pItem);
			try {
				portalCatalogBusinessProcess.save(pItem.getContextItemName(), catalog);
				LOGGER.debug("Created portal catalog item " + pItem.getName() + ", portal " + pItem.getContextItemName());
			} catch (FoundationException fe) {
				LOGGER.error(LogEvents.ERROR.ADDING_CATALOG_ITEM_DURING_IMPORT_FAILED, new Object[]{pItem.getName(),
						pItem.getContextItemName(), fe.getMessage()});
				throw new ImportException("Error creating catalog item " + pItem.getName() + " for portal "
						+ pItem.getContextItemName(), fe);
			}
		}
		LOGGER.debug("Created portal catalog item " + pItem.getName() + " for context " + pItem.getContextItemName());
	}

	/**
	 * Obsolete children are removed first, then catalog items are written by type: pages,
	 * containers, widgets, content repositories, content types.
	 */
	private void createPortalCatalogItems(final ExportBundle pExportBundle) throws ImportException {
		LOGGER.debug("Creating portal catalog items");
		deleteObsoletePortalCatalogChildren(pExportBundle);
		orderAndCreatePortalCatalogItems(pExportBundle.getPortalPages());
		orderAndCreatePortalCatalogItems(pExportBundle.getPortalContainers());
		orderAndCreatePortalCatalogItems(pExportBundle.getPortalWidgets());
		orderAndCreatePortalCatalogItems(pExportBundle.getPortalContentRepositories());
		orderAndCreatePortalCatalogItems(pExportBundle.getPortalContentTypes());
		LOGGER.debug("Finished creating portal catalog items");
	}

	/**
	 * Every item is marked ASSIGNED before ordering, so portal catalog entries are always stored
	 * in that state whatever state the bundle carried.
	 */
	private <T extends Item> void orderAndCreatePortalCatalogItems(final List<T> items) throws ImportException {
		for (T item : items) {
			item.setState(State.ASSIGNED);
		}
		// Items are ordered by ImportExportHelper.orderItemsByExtensionAndParentHierarchy before
		// creation, and that ordered list is what gets cleared afterwards.
		createPortalCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(items));
	}

	/**
	 * Remove the children of the bundle's portal pages and containers which
	 * are not among the bundle's portal widgets or containers.
	 * 
	 * @param pExportBundle
	 *            The bundle being imported.
	 * @throws ImportException
	 *             The import failed.
	 */
	private void deleteObsoletePortalCatalogChildren(final ExportBundle pExportBundle) throws ImportException {
		// The set of names to keep holds only the bundle's portal widget and container names. A
		// child of a page or container whose name is not in the set is deleted, including a child
		// page.
		Set<String> allPortalCatalogItems = new HashSet<String>();
		for (Widget widget : pExportBundle.getPortalWidgets()) {
			allPortalCatalogItems.add(widget.getName());
		}
		for (Container container : pExportBundle.getPortalContainers()) {
			allPortalCatalogItems.add(container.getName());
		}
		// Children are read untransformed from the global model of each page or container's
		// context. The first delete failure stops the import.
		for (Item item : ListUtils.union(pExportBundle.getPortalPages(), pExportBundle.getPortalContainers())) {
			List<Item> children = itemBusinessService.getUntransformedGlobalModelChildren(item.getContextItemName(),
					item.getName());
			for (Item child : children) {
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

	@SuppressWarnings("unchecked")
	private <T extends Item> void createPortalCatalogItems(List<T> pItems) throws ImportException {
		for (Item item : pItems) {
			createPortalCatalogItem(item);
			flushAndClearSession();
		}
		pItems.clear();
	}

	/**
	 * Pages are written first, then containers, widgets and links, each list ordered with the same
	 * helper used for catalog items.
	 */
	private void createPortalItems(final ExportBundle pExportBundle) throws ImportException {
		LOGGER.debug("Creating portal items");
		createPortalItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getPages()));
		createPortalItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getContainers()));
		createPortalItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getWidgets()));
		createPortalItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle.getLinks()));
		LOGGER.debug("Finished creating portal items");
	}

	@SuppressWarnings("unchecked")
	private <T extends Item> void createPortalItems(List<T> pItems) throws ImportException {
		for (Item item : pItems) {
			checkImportCancellation();
			ItemBusinessService service;
			if (item instanceof Link) {
				service = linkBusinessService;
			} else {
				service = itemBusinessService;
			}
			LOGGER.debug("Attempting to create portal item " + item.getName() + " for context "
					+ item.getContextItemName());
			// Existence in the item's own context decides between update and create.
			if (unsecuredItemDao.exists(item.getContextItemName(), item.getName())) {
				try {
					service.updateItem(item.getContextItemName(), item.getName(), item);
					LOGGER.debug("Updated portal item " + item.getName() + " in portal " + item.getContextItemName());
				} catch (ItemConflictException ice) {
					LOGGER.error(LogEvents.ERROR.UPDATE_ITEM_CONFLICT_DURING_IMPORTING, new Object[]{item.getName(),
							item.getContextItemName(), ice.getMessage()});
					throw ice;
				} catch (FoundationException fe) {
					LOGGER.error(LogEvents.ERROR.UPDATING_ITEM_DURING_IMPORT_FAILED, new Object[]{item.getName(),
							item.getContextItemName(), fe.getMessage()});
					throw new ImportException("Error updating item " + item.getName() + " in portal "
							+ item.getContextItemName(), fe);
				}
			} else {
				try {
					service.createItem(item.getContextItemName(), item);
					LOGGER.debug("Created portal item " + item.getName() + " in portal " + item.getContextItemName());
				} catch (ItemConflictException ice) {
					LOGGER.error(LogEvents.ERROR.CREATE_ITEM_CONFLICT_DURING_IMPORTING, new Object[]{item.getName(),
							item.getContextItemName(), ice.getMessage()});
					throw ice;
				} catch (FoundationException fe) {
					LOGGER.error(LogEvents.ERROR.CREATING_ITEM_DURING_IMPORT_FAILED, new Object[]{item.getName(),
							item.getContextItemName(), fe.getMessage()});
					throw new ImportException("Error creating item " + item.getName() + " in portal "
							+ item.getContextItemName(), fe);
				}
			}
			LOGGER.debug("Created portal item " + item.getName() + " for context " + item.getContextItemName());
			flushAndClearSession();
		}
		pItems.clear();
	}

	/**
	 * Each portal in the bundle replaces any existing portal of the same name: the old one is
	 * deleted, then the new one is created.
	 */
	private void createPortals(List<Portal> portalList) throws ImportException {
		LOGGER.debug("Creating portals");
		for (Portal portal : portalList) {
			deleteExistingPortal(portal);
			createPortal(portal);
		}
		LOGGER.debug("Finished creating portals");
	}

	/**
	 * Locking failures are wrapped with the message ERROR_IMPORT_ITEM_LOCKED and not logged. Other
	 * failures are logged and wrapped with the cause message appended.
	 */
	private void deleteExistingPortal(Portal pPortal) throws ImportException {
		if (portalExists(pPortal.getName())) {
			try {
				portalBusinessService.deletePortal(pPortal.getName());
				flushAndClearSession();
				LOGGER.debug("Deleted portal " + pPortal.getName());
			} catch (ItemLockedException ile) {
				throw new ImportException("ERROR_IMPORT_ITEM_LOCKED", ile);
			} catch (FoundationException e) {
				LOGGER.error(LogEvents.ERROR.DELETING_EXISTING_PORTAL_DURING_IMPORT_FAILED, new Object[]{pPortal.getName(),
						e.getMessage()});
				throw new ImportException("Error when deleting portal " + pPortal.getName() + " reason: "
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Flushes and clears the session once the counter exceeds
	 * FLUSH_SESSION_COUNT, then resets the counter.
	 */
	private void flushAndClearSession() {
		// The counter passes the limit on the 101st call after a reset. Flushing writes pending
		// changes and clearing detaches loaded objects, which keeps the session small during long
		// imports.
		flushSessionCounter = flushSessionCounter + 1;
		if (flushSessionCounter > FLUSH_SESSION_COUNT) {
			sessionFactory.getCurrentSession().flush();
			sessionFactory.getCurrentSession().clear();
			flushSessionCounter = 0;
		}
	}

	/**
	 * Takes the last folder above the file name. For foo/index.html the folder is foo, because
	 * there is no further slash. For index.html or /index.html the last slash index is not above
	 * zero, so the default widget-noName is kept.
	 */
	private String getNameFromIndexHtmlPath(String indexHtmlPath) {
		String widgetName = "widget-noName";
		if (indexHtmlPath.lastIndexOf('/') > 0) {
			String widgetRootFolderPath = indexHtmlPath.substring(0, indexHtmlPath.lastIndexOf('/'));
			if (widgetRootFolderPath.lastIndexOf('/') > 0) {
				widgetName = widgetRootFolderPath.substring(widgetRootFolderPath.lastIndexOf('/') + 1);
			} else {
				widgetName = widgetRootFolderPath;
			}
		}
		return widgetName;
	}

	/**
	 * A group whose name already exists is skipped without being updated. New groups are created
	 * with their ID cleared. Each group counts toward the session flush, and the list is emptied
	 * afterwards.
	 */
	private void importGroups(List<Group> pGroups) throws ImportException {
		for (Group group : pGroups) {
			// The ID from the export is cleared before lookup or creation so that a new group gets
			// an ID from the target store.
			group.setId(null);
			try {
				groupBusinessService.getGroup(group.getName());
				LOGGER.debug("Skipping group " + group.getName() + " because it already exists");
			} catch (ItemNotFoundException e) {
				try {
					groupBusinessService.createGroup(group);
					LOGGER.debug("Created group " + group.getName());
				} catch (FoundationException fe) {
					LOGGER.error(LogEvents.ERROR.CREATING_GROUP_DURING_IMPORT_FAILED, new Object[]{group.getName(), fe.getMessage()});
					throw new ImportException("Error creating group " + group.getName(), fe);
				}
			}
			flushAndClearSession();
		}
		pGroups.clear();
	}

	/**
	 * Templates are written before the server pages, containers, widgets, content types and
	 * content repositories, each list ordered by the same helper.
	 */
	private void importServerCatalogItems(ExportBundle pExportBundle) throws ImportException {
		LOGGER.debug("Importing server catalog items");
		importTemplates(pExportBundle.getTemplates());
		importServerCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle
				.getServerPages()));
		importServerCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle
				.getServerContainers()));
		importServerCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle
				.getServerWidgets()));
		importServerCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle
				.getServerContentTypes()));
		
		importServerCatalogItems(ImportExportHelper.orderItemsByExtensionAndParentHierarchy(pExportBundle
				.getServerContentRepositories()));
		
		
		LOGGER.debug("Finished importing server catalog items");
	}

	@SuppressWarnings("unchecked")
	private <T extends Item> void importServerCatalogItems(List<T> pItems) throws ImportException {
		LOGGER.debug("Importing list of server catalog items");
		for (Item item : pItems) {
			checkImportCancellation();
			LOGGER.debug("Attempting to create server catalog item " + item.getName() + " for context "
					+ item.getContextItemName());
			if (unsecuredItemDao.exists("[BBHOST]", item.getName())) {
				LOGGER.debug("Existing item " + item.getName() + " was found");
				try {
					
					// Must run before the update: it adds deletion markers for properties the
					// stored item has and the incoming one lacks, so the update removes them
					// instead of leaving them in place.
					flagPropertyDefinitionsToBeDeleted(item, "[BBHOST]");
					serverCatalogBusinessProcess.update(item.getName(), item);
					LOGGER.debug("Updated item " + item.getName());				
				} catch (FoundationException e) {
					LOGGER.error(LogEvents.ERROR.UPDATING_SERVER_CATALOG_ITEM_DURING_IMPORT_FAILED, new Object[]{item.getName(),
							e.getMessage()});
					throw new ImportException("Error updating server catalog item " + item.getName(), e);
				}
			} else {
				LOGGER.debug("No existing item was found for item " + item.getName());
				try {
					serverCatalogBusinessProcess.save(item);
					LOGGER.debug("Created item " + item.getName() + ", context " + item.getContextItemName());
				} catch (FoundationException fe) {
					LOGGER.error(LogEvents.ERROR.CREATING_SERVER_CATALOG_ITEM_DURING_IMPORT_FAILED, new Object[]{item.getName(),
							fe.getMessage()});
					throw new ImportException("Error creating server catalog item " + item.getName(), fe);
				}
			}
			LOGGER.debug("Created server catalog item " + item.getName() + " for context " + item.getContextItemName());
			flushAndClearSession();
		}
		LOGGER.debug("Finished importing list of server catalog items");
		pItems.clear();
	}
	
	
	/**
	 * Method loads the item before update, and checks for properties that are present in the stored item
	 * but are not present in the item being deployed (the delta). Those properties are added to the delta
	 * marked for deletion.
	 * 
	 * @param delta The item, which is being updated. Registered as a delta
	 * @param portalName The name of the portal to which the item refers
	 * @throws ItemNotFoundException
	 */
	private void flagPropertyDefinitionsToBeDeleted(Item delta, String portalName) throws ItemNotFoundException{
		// The stored item is read untransformed in the given context. If it is missing,
		// ItemNotFoundException reaches the caller, which wraps it as an update failure.
		Item original = itemBusinessService.getUntransformedItem(portalName, delta.getName());
		Map<String, PropertyDefinition> originalPropertyMap =  original.getPropertyDefinitions();
		Map<String, PropertyDefinition> deltaPropertyMap =  delta.getPropertyDefinitions();
		
		Map<String, PropertyDefinition> deltaDeletionAdditions = new HashMap<String, PropertyDefinition>();
		
		for (Map.Entry<String, PropertyDefinition> originalPropertyEntry : originalPropertyMap.entrySet()) {
			String originalPropertyName = originalPropertyEntry.getKey();
			
			// For example, a stored item with properties a, b and c and an incoming item with only
			// a gets b and c added as name-only entries marked for deletion.
			if (!deltaPropertyMap.containsKey(originalPropertyName)) {
				// If a property from the original item is missing in the delta item, we have to flag it for deletion
				PropertyDefinition deltaPropertyDefinition =  new PropertyDefinition();
				PropertyDefinition originalPropertyDefinition = originalPropertyEntry.getValue();
				deltaPropertyDefinition.setName(originalPropertyDefinition.getName());
				deltaPropertyDefinition.setMarkedForDeletion(true);
				deltaDeletionAdditions.put(deltaPropertyDefinition.getName(), deltaPropertyDefinition);
			}
		}
		// adds the detected properties to be deleted to the native property Map in the delta object
		deltaPropertyMap.putAll(deltaDeletionAdditions);
	}

	/**
	 * Each template is updated when it exists in its own context and created otherwise, and the
	 * list is emptied afterwards. The cancellation flag is not checked here.
	 */
	private void importTemplates(List<Template> pTemplates) throws ImportException {
		for (Template template : pTemplates) {
			if (unsecuredItemDao.exists(template.getContextItemName(), template.getName())) {
				try {
					templateBusinessService.updateItem(template.getContextItemName(), template.getName(), template);
				} catch (FoundationException e) {
					LOGGER.error(LogEvents.ERROR.UPDATING_TEMPLATE_DURING_IMPORT_FAILED, new Object[]{template.getName(),
							e.getMessage()});
					throw new ImportException("Error updating existing template " + template.getName(), e);
				}
			} else {
				try {
					templateBusinessService.createItem(template.getContextItemName(), template);
				} catch (FoundationException fe) {
					LOGGER.error(LogEvents.ERROR.CREATING_TEMPLATE_DURING_IMPORT_FAILED, new Object[]{template.getName(),
							fe.getMessage()});
					throw new ImportException("Error creating template " + template.getName(), fe);
				}
			}
		}
		pTemplates.clear();
	}

	/**
	 * Writes the resource archive, applies import tags to the bundle items, then clears the
	 * caches. ResourceWriteException is logged and wrapped, and a missing tagged item is wrapped
	 * as a tag failure.
	 */
	void importResources(ExportBundle exportBundle, final File resourceBundle) throws ImportException {
		LOGGER.debug("importResources({},{})", new Object[]{exportBundle.getBundleId(), resourceBundle.getAbsolutePath()});
		try {
			final Map<String, String> params = new HashMap<String, String>();
			// pathToBackUp comes from the first server widget's root folder, or, when there are no
			// widgets, from the first server container's config property. It is null when neither
			// is available.
			params.put("pathToBackUp",
					computeRelativeRoot(getFirst(exportBundle.getServerWidgets()),
							getFirst(exportBundle.getServerContainers())));

			resourceWriter.handleZip(resourceBundle, params);
			
			try {
				importTagHelper.applyTagToBundleItems(exportBundle, resourceWriter.getClass());
			} catch (ItemNotFoundException e) {
				throw new ImportException("Import tags could not be applied.", e);
			}
			invalidateRelevantCaches();
			
		} catch (ResourceWriteException e) {
			LOGGER.warn(LogEvents.WARN.WIDGET_IMPORT_FAILED, new Object[]{e.getMessage(), e});
			throw new ImportException(e.getMessage(), e);
		}
	}
	
	/**
	 * Mirrors importResources for content type archives. The type definition name of the first
	 * server content type is passed to the writer, so the bundle is expected to hold at least one,
	 * as CONTENTTYPE_IMPORT mode requires.
	 */
	private void importContentTypes(ExportBundle exportBundle, final File contentTypesBundle) throws ImportException {
		LOGGER.debug("importContentTypes({},{})", new Object[]{exportBundle.getBundleId(), contentTypesBundle.getAbsolutePath()});
		try {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("typeDefinitionName", exportBundle.getServerContentTypes().get(0).getTypeDefNameProperty());
			contentTypesResourceWriter.handleZip(contentTypesBundle, params);
			try {
				importTagHelper.applyTagToBundleItems(exportBundle, resourceWriter.getClass());
			} catch (ItemNotFoundException e) {
				throw new ImportException("Import tags could not be applied.", e);
			}
			invalidateRelevantCaches();
			
		} catch (ResourceWriteException e) {
			LOGGER.warn(LogEvents.WARN.CONTENTTYPE_IMPORT_FAILED, new Object[]{e.getMessage(), e});
			throw new ImportException(e.getMessage(), e);
		}
	}

	/**
	 * The widget takes precedence over the container. For a container, a non-empty config value
	 * has its context root stripped and a trailing /config.xml removed, so a value ending in
	 * static/x/config.xml yields a path ending in static/x.
	 */
	private String computeRelativeRoot(Widget w, Container c) {
		String relativeroot = null;
		if (w != null) {
			relativeroot = FoundationUrlUtils.stripContextRoot(w.getRootFolder());
		} else if (c != null) {
			BasePropertyValue<?> prop = c.getProperty("config");
			String val = prop.getInternalValue();
			if (val != null && !val.equals("")) {
				relativeroot = FoundationUrlUtils.stripContextRoot(val).replaceFirst("/config.xml$", "");
			}
		}
		return relativeroot;
	}

	/**
	 * Clears every cache gathered in the constructor.
	 */
	private void invalidateRelevantCaches(){
		for(Cache cache : cachesToInvalidate) {
			cache.clear();
		}
	}

	/**
	 * The helper calls run in this order: context item names are overridden, then portal item
	 * names, and the names overridden in that step are used when rewriting the contexts of the
	 * rights. Identities are mapped last.
	 */
	private void overrideContext(ExportBundle pExportBundle) {
		ImportExportHelper.overrideContextItemName(pExportBundle);
		final List<String> overriddenPortalNames = ImportExportHelper.overridePortalItemNames(pExportBundle);
		ImportExportHelper.overrideContextItemNameForRights(pExportBundle, overriddenPortalNames);
		ImportExportHelper.mapIdentities(pExportBundle);
	}

	private boolean portalExists(String portalName) {
		return unsecuredItemDao.exists("[BBHOST]", portalName);
	}

	/**
	 * The path is the configured import directory, the platform file separator and the file name,
	 * resolved through the injected ResourceLoader.
	 */
	private ExportBundle readExportBundle(String fileName) throws IOException {
		StringBuilder location = new StringBuilder(1024);
		location.append(applicationConfiguration.getImportDirectory());
		location.append(File.separator).append(fileName);
		Resource itemResource = resourceLoader.getResource(location.toString());
		ExportBundle exportBundle = null;
		InputStream inputStream = null;
		try {
			inputStream = itemResource.getInputStream();
			exportBundle = (ExportBundle) unmarshaller.unmarshal(new StreamSource(inputStream));
		} catch (UnmarshallingFailureException ufe) {
			throw new UnmarshallingFailureException("Failed to unmarshall file: " + location, ufe);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return exportBundle;
	}

	/**
	 * Rights for each bundle item are applied through ImportExportHelper with the general item
	 * service. Each update counts toward the session flush, the first failure stops the loop, and
	 * the list is emptied afterwards.
	 */
	private void updateRights(List<BundleRight> pRights) throws ImportException {
		LOGGER.debug("Updating rights for items");
		for (BundleRight bundleRight : pRights) {
			List<Right<? extends Sid>> rights = bundleRight.getRights();
			try {
				ImportExportHelper.updateRightsForItem(bundleRight.getContextItemName(), bundleRight.getItemName(),
						bundleRight.getItemType(), rights, itemBusinessService);
			} catch (FoundationException e) {
				LOGGER.error(LogEvents.ERROR.UPDATING_RIGHTS_DURING_IMPORT_FAILED, new Object[]{bundleRight.getItemName(),
						bundleRight.getContextItemName(), e.getMessage()});
				throw new ImportException("Could not update rights for item " + bundleRight.getItemName()
						+ " in portal " + bundleRight.getContextItemName(), e);
			}
			flushAndClearSession();
		}
		LOGGER.debug("Finished updating rights for items");
		pRights.clear();
	}

	/**
	 * Returns null for a null or empty list and the first element otherwise, which lets
	 * computeRelativeRoot fall through from widgets to containers.
	 */
	private static final <T> T getFirst(List<T> items) {
		T foundItem = null;
		if (items != null && items.size() > 0) {
			foundItem = items.get(0);
		}
		return foundItem;

	}
}
