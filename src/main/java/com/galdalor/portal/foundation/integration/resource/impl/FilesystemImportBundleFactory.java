package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.json.validator.JsonValidator;
import com.galdalor.portal.foundation.commons.parser.HTMLParser;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.integration.resource.InvalidImportBundleException;
import com.galdalor.portal.foundation.integration.resource.logging.LogEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.XmlMappingException;
import org.springframework.stereotype.Component;

/**
 * Creates an ImportBundle from a zipfile. The ImportBundle contains all the items that are to be imported and all the
 * resources they reference.
 */
@Component
public class FilesystemImportBundleFactory {

    private final Unmarshaller unmarshaller;
    private final File unpackFolder;
    private final HTMLParser htmlParser;
    private final JsonValidator schemaValidator;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(FilesystemImportBundleFactory.class);

    /**
     * Constructor.
     * 
     * @param unmarshaller
     *            The unmarshaller to use.
     */
    @Autowired
    public FilesystemImportBundleFactory(@Qualifier("jaxb2Unmarshaller") Unmarshaller unmarshaller,
            @Qualifier("htmlParserForEnricher") HTMLParser pHtmlParser,
            @Qualifier("jsonSchemaValidator") JsonValidator pSchemaValidator) {
        this.unmarshaller = unmarshaller; // NOSONAR
        this.htmlParser = pHtmlParser;
        this.schemaValidator = pSchemaValidator;
        this.unpackFolder = new File(FileUtils.getTempDirectoryPath());
    }

    /**
     * Extracts an import zipfile and creates an ImportBundle.
     * 
     * @param bundleFile
     *            The file to extract.
     * @param portal
     *            The portal that is used as context name for items that are not templates or features.
     * @param enterpriseCatalog
     *            Whether or not the import is for an enterprise catalog.
     * @return An ImportBundle that contains all items that need to be imported.
     * @throws InvalidImportBundleException
     *             If the import fails.
     */
    public FilesystemImportBundle createBundleFromZip(File bundleFile, String portal, boolean enterpriseCatalog)
            throws InvalidImportBundleException {
        // Each import unpacks into its own random folder under the temp directory, so concurrent
        // imports do not collide.
        final File expansionRoot = new File(this.unpackFolder, UUID.randomUUID().toString());

        try {
            ZipFile zipFile = new ZipFile(bundleFile);
            // ZipException is caught before IOException because it is a subclass and has its own
            // log event.
            ZipUtil.expandZipFile(zipFile, expansionRoot);
            return createBundle(expansionRoot, portal, enterpriseCatalog);
        } catch (ZipException e) {
            LOGGER.error(LogEvents.ERROR.ZIP_EXCEPTION_UNPACKING_PACKAGE, bundleFile.getAbsolutePath(),
                    expansionRoot.getAbsolutePath());
            throw new InvalidImportBundleException(e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.IO_EXCEPTION_UNPACKING_PACKAGE, bundleFile.getAbsolutePath(),
                    expansionRoot.getAbsolutePath());
            throw new InvalidImportBundleException(e.getMessage(), e);
        }
    }

    /**
     * Creates an ImportBundle from an unpacked folder.
     * 
     * @param baseDir
     *            The folder.
     * @param portal
     *            The portal that is used as context name for items that are not templates or features.
     * @param enterpriseCatalog
     *            Whether or not the import is for an enterprise catalog.
     * @return An ImportBundle that contains all items that need to be imported.
     * @throws InvalidImportBundleException
     *             If the import fails.
     */
    public FilesystemImportBundle createBundle(File baseDir, String portal, boolean enterpriseCatalog)
            throws InvalidImportBundleException {
        final File xmlFile = new File(baseDir, "model.xml");
        // Every bundle must hold model.xml at its root.
        if (!xmlFile.exists()) {
            throw new InvalidImportBundleException("missing model.xml");
        }

        final Catalog catalog = unmarshalCatalog(xmlFile);
        final List<Item> items = extractItemsFromCatalog(catalog);

        // Bundles with more than one top-level item are rejected, so the loop and sort below
        // handle at most one item.
        if (items.size() > 1) {
            throw new InvalidImportBundleException("Only 1 item can be imported");
        }

        FilesystemImportBundle bundle = new FilesystemImportBundle(baseDir);
        for (Item item : items) {
            // Templates and features belong to the host context "[BBHOST]"; all other items are
            // placed under the given portal.
            if (isTemplateOrFeature(item.getItemType())) {
                item.setContextItemName("[BBHOST]");
            } else {
                item.setContextItemName(portal);
            }
            // A fresh transformer per item records that item's resources into the shared bundle
            // and gives its import root.
            final ItemImportTransformer transformer = new ItemImportTransformer(bundle, this.htmlParser,
                    this.schemaValidator, enterpriseCatalog);
            transformer.transform(item);

            BundledItem bundledItem = new BundledItem(item, transformer.getImportRootLocation());
            bundle.addBundledItem(bundledItem);
        }
        // first import templates
        Collections.sort(bundle.getBundledItems(), new Comparator<BundledItem>() {

            @Override
            public int compare(BundledItem b1, BundledItem b2) {
                final ItemType itemType1 = b1.getItem().getItemType();
                final ItemType itemType2 = b2.getItem().getItemType();
                if ((ItemType.TEMPLATE == itemType1) && (ItemType.TEMPLATE != itemType2)) {
                    return -1;
                } else if ((ItemType.TEMPLATE != itemType1) && (ItemType.TEMPLATE == itemType2)) {
                    return 1;
                }
                return 0;
            }
        });
        return bundle;

    }

    /**
     * features and templates are defined at the host level.
     * 
     * @param itemType
     * @return true if item is either feature or template.
     */
    private boolean isTemplateOrFeature(ItemType itemType) {
        return ItemType.FEATURE == itemType || ItemType.TEMPLATE == itemType;
    }

    /**
     * Unmarshals the given xml file and return a Catalog instance.
     * 
     * @param xmlFile
     *            The xml file with the data.
     * @return A Catalog object.
     * @throws InvalidImportBundleException
     *             if the xml file has invalid contents.
     */
    private Catalog unmarshalCatalog(File xmlFile) throws InvalidImportBundleException {
        try {
            // model.xml is always read as UTF-8, whatever the platform default charset.
            final Reader reader = new InputStreamReader(new FileInputStream(xmlFile), "UTF-8");
            return (Catalog) this.unmarshaller.unmarshal(new StreamSource(reader));
        } catch (IOException e) {
            // A read failure is an unchecked runtime error, while bad content is reported as an
            // invalid bundle.
            throw new FoundationRuntimeException("Unable to read model.xml", e);
        } catch (XmlMappingException e) {
            throw new InvalidImportBundleException("Invalid xml in model.xml", e);
        } catch (ClassCastException e) {
            // The cast fails when the XML root maps to a type other than Catalog.
            throw new InvalidImportBundleException("The root of the model.xml should be catalog", e);
        }
    }

    /**
     * Extracts the items from the given catalog object.
     * 
     * @param catalog
     *            The catalog to extract the items from.
     * @return All top-level items in the catalog.
     * @throws InvalidImportBundleException
     *             If no items were found in the catalog.
     */
    private List<Item> extractItemsFromCatalog(Catalog catalog) throws InvalidImportBundleException {
        // An empty catalog is rejected, so createBundle always has at least one item.
        if (catalog.getItems().size() == 0) {
            throw new InvalidImportBundleException("no items in catalog");
        }
        return catalog.getItems();
    }
}
