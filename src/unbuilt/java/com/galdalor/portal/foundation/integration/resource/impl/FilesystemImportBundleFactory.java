/*
 * Turns an uploaded zip, or a folder that is already expanded, into an import bundle holding
 * exactly one item. createBundleFromZip expands the archive into a new UUID-named folder under the
 * temp directory and passes it to createBundle. createBundle reads model.xml as a Catalog, checks
 * that it holds one item, sets the item's context name, runs the import transformation visitor
 * over it and stores it in the bundle. Handled failures delete the folder being worked on and are
 * rethrown as InvalidImportBundleException.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.commons.utils.ZipUtil;
import com.galdalor.portal.commons.configuration.FileSystemProperties;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.exceptions.InvalidImportBundleException;
import com.galdalor.portal.foundation.integration.resource.transformers.ResourceTransformationException;
import com.galdalor.portal.foundation.integration.resource.util.JsonValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.XmlMappingException;
import org.springframework.stereotype.Component;

@Component
public class FilesystemImportBundleFactory {

    private final Unmarshaller unmarshaller;
    private final File unpackFolder;
    private final JsonValidator schemaValidator;
    private final ResourceReader resourceReader;

    private static final Logger LOGGER = LoggerFactory.getLogger(FilesystemImportBundleFactory.class);

    @Autowired
    public FilesystemImportBundleFactory(@Qualifier("jaxb2Unmarshaller") Unmarshaller unmarshaller,
                                         @Qualifier("jsonSchemaValidator") JsonValidator schemaValidator,
                                         @Qualifier("rootResourceReader") ResourceReader resourceReader,
                                         FileSystemProperties fileSystemProperties) {
        this.unmarshaller = unmarshaller;
        this.schemaValidator = schemaValidator;
        unpackFolder = new File(fileSystemProperties.getTempDir());
        this.resourceReader = resourceReader;
    }

    public FilesystemImportBundle createBundleFromZip(File bundleFile, String portal, boolean enterpriseCatalog)
            throws InvalidImportBundleException {
        // A random name gives each upload its own expansion folder, so repeated imports of the
        // same file do not share files.
        File expansionRoot = new File(unpackFolder, UUID.randomUUID().toString());

        try (ZipFile zipFile = new ZipFile(bundleFile)) {
            ZipUtil.expandZipFile(zipFile, expansionRoot);
            return createBundle(expansionRoot, portal, enterpriseCatalog);
        } catch (ZipException e) {
            LOGGER.error("Can't unpack {} to {}. Check log for detailed information about the error",
                    bundleFile.getAbsolutePath(), expansionRoot.getAbsolutePath());
            handleFileAndFolderDeletion(expansionRoot);
            throw new InvalidImportBundleException(e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.error("Can't unpack {} to {}. Check log for detailed information about the error",
                    bundleFile.getAbsolutePath(), expansionRoot.getAbsolutePath());
            handleFileAndFolderDeletion(expansionRoot);
            throw new InvalidImportBundleException(e.getMessage(), e);
        }
    }

    public FilesystemImportBundle createBundle(File baseDir, String portal, boolean enterpriseCatalog)
            throws InvalidImportBundleException {
        File modelXml = new File(baseDir, "model.xml");

        Item item = null;

        try {
            // This exception, like any other raised in the try block, is caught by the generic
            // handler below. That handler deletes baseDir and wraps the exception again with the
            // same message.
            if (!modelXml.exists()) {
                throw new InvalidImportBundleException("missing model.xml");
            }

            Catalog catalog = unmarshalCatalog(modelXml);
            List<Item> items = extractItemsFromCatalog(catalog);

            // An empty catalog was already rejected in extractItemsFromCatalog, so after this
            // check exactly one item remains and get(0) cannot hit an empty list.
            if (items.size() > 1) {
                throw new InvalidImportBundleException("Only 1 item can be imported");
            }

            item = items.get(0);
            // Features get the fixed context name "[BBHOST]". Every other item type gets the
            // portal passed in; for example, a non-feature item imported for portal "demo" gets
            // context name "demo".
            if (isFeature(item.getItemType())) {
                item.setContextItemName("[BBHOST]");
            } else {
                item.setContextItemName(portal);
            }

            FilesystemImportBundle bundle = new FilesystemImportBundle(baseDir);
            // The visitor receives the new bundle, which points at baseDir. The item is stored in
            // the bundle only once the visit has completed without throwing.
            ItemImportTransformationVisitor visitor =
                    new ItemImportTransformationVisitor(bundle, schemaValidator, enterpriseCatalog, resourceReader);
            item.accept(visitor);

            BundledItem bundledItem = new BundledItem(item);
            bundle.setBundledItem(bundledItem);

            return bundle;
        } catch (ResourceTransformationException e) {
            handleFileAndFolderDeletion(baseDir);
            LOGGER.error("Static resource transformation error during the import: '{}'."
                            + " Check bundle being imported",
                    Optional.ofNullable(item).map(Item::getName).orElse("<null>"));
            throw new InvalidImportBundleException("Unable to process static resources in the bundle", e);
        } catch (Exception e) {
            // Also catches runtime errors, such as the FoundationRuntimeException from
            // unmarshalCatalog. Every exception therefore leaves the method as an
            // InvalidImportBundleException after baseDir is removed.
            handleFileAndFolderDeletion(baseDir);
            throw new InvalidImportBundleException(e.getMessage(), e);
        }
    }

    private boolean isFeature(ItemType itemType) {
        return ItemType.FEATURE == itemType;
    }

    private Catalog unmarshalCatalog(File modelXml) throws InvalidImportBundleException {
        // The file is read explicitly as UTF-8, matching the encoding the export factory writes.
        try (Reader reader = new InputStreamReader(new FileInputStream(modelXml), StandardCharsets.UTF_8)) {
            return (Catalog) unmarshaller.unmarshal(new StreamSource(reader));
        } catch (IOException e) {
            throw new FoundationRuntimeException("Unable to read model.xml", e);
        } catch (XmlMappingException e) {
            throw new InvalidImportBundleException("Invalid xml in model.xml", e);
        } catch (ClassCastException e) {
            throw new InvalidImportBundleException("The root of the model.xml should be catalog", e);
        }
    }

    private List<Item> extractItemsFromCatalog(final Catalog catalog) throws InvalidImportBundleException {
        if (catalog.getItems().isEmpty()) {
            throw new InvalidImportBundleException("no items in catalog");
        }
        return catalog.getItems();
    }

    private void handleFileAndFolderDeletion(File fileToBeDeleted) {
        // deleteQuietly removes a folder recursively and swallows errors, so cleanup never
        // replaces the exception being reported.
        if (fileToBeDeleted != null) {
            LOGGER.debug("Deleting temporary file/folder {} created.", fileToBeDeleted.getName());
            FileUtils.deleteQuietly(fileToBeDeleted);
        }
    }
}
