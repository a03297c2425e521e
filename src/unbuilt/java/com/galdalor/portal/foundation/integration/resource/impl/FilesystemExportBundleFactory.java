/*
 * Builds export and provisioning bundles as fresh folders under the configured temp directory.
 * Each public method makes a folder named from a prefix and a random UUID, marshals its content to
 * XML, writes it as model.xml in UTF-8 and wraps the folder in a FilesystemBundle. Only item
 * export also copies the item's stored resources into the folder and runs a transformation visitor
 * over the item. The item provisioning path can also add a rights.xml. The export marshaller
 * handles catalogs, rights, export bundles and groups, while the provisioning marshaller is used
 * only for a single exported item.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.configuration.FileSystemProperties;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.export.ExportedItem;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.integration.resource.Bundle;
import com.galdalor.portal.foundation.integration.resource.ItemResourceRoots;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.security.Rights;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.UUID;

import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Component;

/**
 * Utility for creating export {@link Bundle} objects, which are bundles of resources which can be exported to another
 * server.
 */
@Component
@Qualifier("exportBundleFactory")
public class FilesystemExportBundleFactory {

    static final String MODEL_XML_FILE_NAME = "model.xml";
    static final String RIGHTS_XML_FILE_NAME = "rights.xml";

    private final FileSystemProperties fileSystemProperties;
    private final Jaxb2Marshaller exportMarshaller;
    private final Jaxb2Marshaller provisioningMarshaller;
    private final ResourceReader resourceReader;

    public FilesystemExportBundleFactory(FileSystemProperties fileSystemProperties,
                                         @Qualifier("jaxb2Marshaller") Jaxb2Marshaller exportMarshaller,
                                         @Qualifier("jaxb2ProvisioningMarshaller")
                                                 Jaxb2Marshaller provisioningMarshaller,
                                         @Qualifier("rootResourceReader")
                                         ResourceReader resourceReader) {
        this.fileSystemProperties = fileSystemProperties;
        this.exportMarshaller = exportMarshaller;
        this.provisioningMarshaller = provisioningMarshaller;
        this.resourceReader = resourceReader;
    }

    public Bundle createBundleForItem(Item item) throws IOException {
        // The random suffix keeps each call's folder distinct: two exports of an item named "menu"
        // give menu-<uuid1> and menu-<uuid2>. Without it the second mkdirs would fail because the
        // folder already exists.
        String directory = item.getName() + "-" + UUID.randomUUID();
        File expandedBundleLocation = createExportBundleDir(directory);
        Bundle bundle = new FilesystemBundle(expandedBundleLocation);

        // Resources are copied before the visitor runs, so the files are already in the bundle
        // folder when the item is visited.
        resourceReader.copy(ItemResourceRoots.getItemRootPath(item), expandedBundleLocation);
        ItemExportTransformationVisitor visitor = new ItemExportTransformationVisitor(bundle, resourceReader);

        item.accept(visitor);

        // During export the value of contextItemName is not known. During import it will be set to specified context.
        item.setContextItemName(null);

        Catalog catalog = new Catalog();
        // The item is wrapped in a one-item Catalog, which matches the import factory's check that
        // model.xml has a catalog root holding exactly one item.
        catalog.add(item);

        String modelXml = toXml(catalog, exportMarshaller);
        FileUtils.writeStringToFile(new File(expandedBundleLocation, MODEL_XML_FILE_NAME), modelXml, "UTF-8");

        return bundle;
    }

    public Bundle createProvisioningBundleForItem(ExportedItem item, Rights rights) throws IOException {
        String directory = item.getName() + "-" + UUID.randomUUID();
        File expandedBundleLocation = createExportBundleDir(directory);
        Bundle bundle = new FilesystemBundle(expandedBundleLocation);

        // The item is marshalled before the rights check, but model.xml is written last, after the
        // optional rights.xml.
        String modelXml = toXml(item, provisioningMarshaller);
        // create optional rights file
        if (rights != null && !rights.isEmpty()) { // Don't create empty file if rights is null
            String rightsXml = toXml(rights, exportMarshaller);
            FileUtils.writeStringToFile(new File(expandedBundleLocation, RIGHTS_XML_FILE_NAME), rightsXml, "UTF-8");
        }
        FileUtils.writeStringToFile(new File(expandedBundleLocation, MODEL_XML_FILE_NAME), modelXml, "UTF-8");

        return bundle;
    }

    public Bundle createProvisioningBundleForExportBundle(ExportBundle exportBundle) throws IOException {
        return createProvisioningBundle(exportBundle, exportBundle.getBundleName());
    }

    public Bundle createProvisioningBundleForGroups(Groups groups) throws IOException {
        return createProvisioningBundle(groups, "groups");
    }

    /**
     * Unlike the item methods, nothing is copied and no visitor runs here; only model.xml is
     * written.
     */
    private Bundle createProvisioningBundle(Object contentObject,
                                            String contentPrefix) throws IOException {
        String directory = contentPrefix + "-" + UUID.randomUUID();
        File expandedBundleLocation = createExportBundleDir(directory);

        String modelXml = toXml(contentObject, exportMarshaller);
        FileUtils.writeStringToFile(new File(expandedBundleLocation, MODEL_XML_FILE_NAME), modelXml, "UTF-8");

        return new FilesystemBundle(expandedBundleLocation);
    }

    private File createExportBundleDir(String directory) throws IOException {
        File expandedBundleLocation = new File(fileSystemProperties.getTempDir(), directory);
        // mkdirs returns false both on failure and when the folder already exists, and either case
        // is turned into an IOException.
        if (!expandedBundleLocation.mkdirs()) {
            throw new IOException("Failed to create the directory: " + expandedBundleLocation.getAbsolutePath());
        }
        return expandedBundleLocation;
    }

    private String toXml(Object objectToMarshall, Jaxb2Marshaller marshaller) {
        // Marshalling goes into an in-memory string, so the whole document is built before any
        // file is written.
        StringWriter writer = new StringWriter();
        marshaller.marshal(objectToMarshall, new StreamResult(writer));
        return writer.toString();
    }

}
