/*
 * Assembles an export bundle for one Item on disk. createBundleForItem makes a fresh directory
 * under the assembly location. It runs ItemExportTransformer over the item, marshals the item
 * inside a Catalog to XML with the injected JAXB marshaller, and writes the result as model.xml in
 * UTF-8. The returned FilesystemExportBundle pairs that directory with the resource path the
 * transformer reported.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Catalog;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.UUID;

import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Component;

@Component
@Qualifier("exportBundleFactory")
public class FilesystemExportBundleFactory {

    private static final String UTF_8 = "UTF-8";
    private final String assemblyLocation;

    private final Jaxb2Marshaller marshaller;

    /**
     * Injected constructor that assembles bundles in the system temporary directory.
     */
    @Autowired
    public FilesystemExportBundleFactory(
            @Qualifier("jaxb2ExportMarshaller") final Jaxb2Marshaller marshaller) {
        this(FileUtils.getTempDirectoryPath(), marshaller);
    }

    public FilesystemExportBundleFactory(final String assemblyLocation,
            @Qualifier("jaxb2Marshaller") final Jaxb2Marshaller marshaller) {
        this.assemblyLocation = assemblyLocation;
        this.marshaller = marshaller;
    }

    public FilesystemExportBundle createBundleForItem(final Item item) throws IOException {
        // The random UUID suffix keeps repeated exports of the same item apart, e.g. an item named
        // "news" gets a directory such as "news-" followed by a new UUID each time.
        final String directory = item.getName() + "-" + UUID.randomUUID();
        final File expandedBundleLocation = new File(this.assemblyLocation, directory);
        expandedBundleLocation.mkdirs();

        // transform must run before getItemResourcesPath is read and before marshalling, since it
        // prepares the item that is then written to model.xml.
        final ItemExportTransformer itemExportTransformer = new ItemExportTransformer();
        itemExportTransformer.transform(item);
        final String modelXml = createModelXml(item);

        //Write model.xml
        FileUtils.writeStringToFile(
                new File(expandedBundleLocation, "model.xml"), modelXml, UTF_8);

        return new FilesystemExportBundle(expandedBundleLocation, itemExportTransformer.getItemResourcesPath());
    }

    /**
     * Mutates the caller's item by clearing its context item name, and the change stays after
     * export. The item is placed in a new single-item Catalog so the XML has the catalog as its
     * root.
     */
    private String createModelXml(final Item item) {
        item.setContextItemName(null);
        final Catalog catalog = new Catalog();
        catalog.add(item);
        final StringWriter writer = new StringWriter();
        this.marshaller.marshal(catalog, new StreamResult(writer));
        return writer.toString();
    }

}
