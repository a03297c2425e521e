/*
 * Two plain JUnit tests whose files live in a temporary folder that is created for each test and
 * removed after it. The first points a FilesystemResourceWriter at a "resources" subfolder and
 * drives storeBundle, handleZip and copyInputstream in turn, checking the files that appear or
 * stay absent. The second runs ItemExportTransformer over an in-memory widget and checks how its
 * "$(contextRoot)" paths are rewritten.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdalor.portal.commons.configuration.ResourceLocationConfiguration;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Item resources on the file system: an import bundle is stored under the item's root without its
 * model, uploads stay inside the resources root, and an exported item refers to its resources
 * relative to its root again.
 */
public class ResourceImportExportTest {

    /**
     * JUnit needs a rule field to be public. A new folder is made before each test and deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storesBundlesAndZipsInsideTheResourcesRoot() throws Exception {
        File root = folder.newFolder("resources");
        ResourceLocationConfiguration configuration = new ResourceLocationConfiguration();
        configuration.setPath(root.getAbsolutePath());
        FilesystemResourceWriter writer = new FilesystemResourceWriter(configuration);

        File unpacked = folder.newFolder("bundle");
        // model.xml sits in the unpacked bundle next to index.html but must not be copied to the
        // item's directory.
        FileUtils.writeStringToFile(new File(unpacked, "model.xml"), "<catalog/>", "UTF-8");
        FileUtils.writeStringToFile(new File(unpacked, "index.html"), "<div/>", "UTF-8");
        // A file already in the widget's target directory before the bundle is stored.
        File old = new File(root, "static/widgets/[BBHOST]/weather/old.css");
        FileUtils.writeStringToFile(old, "old", "UTF-8");
        FilesystemImportBundle bundle = new FilesystemImportBundle(unpacked);
        bundle.addBundledItem(new BundledItem(new Widget(), "static/widgets/[BBHOST]/weather"));

        // After storing with true, old.css is gone and index.html is present, so the target
        // directory's earlier content is replaced rather than merged.
        writer.storeBundle(bundle, true);
        assertTrue(new File(root, "static/widgets/[BBHOST]/weather/index.html").exists());
        assertFalse(new File(root, "static/widgets/[BBHOST]/weather/model.xml").exists());
        assertFalse(old.exists());

        File zip = folder.newFile("resources.zip");
        // try-with-resources closes the stream and so finishes the zip file before handleZip reads
        // it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("static/features/[BBHOST]/ui/ui.js"));
            out.write("ui()".getBytes("UTF-8"));
            out.closeEntry();
        }
        // The entry name is taken relative to the resources root, so ui.js lands under
        // root/static/features/...
        writer.handleZip(zip, null);
        assertEquals("ui()", FileUtils.readFileToString(new File(root, "static/features/[BBHOST]/ui/ui.js"), "UTF-8"));

        try {
            // "../outside.txt" would resolve to the temporary folder above "resources". The writer
            // must throw ResourceWriteException, and no file may be written there.
            writer.copyInputstream(new ByteArrayInputStream(new byte[0]), "../outside.txt");
            fail("a path outside the resources root");
        } catch (ResourceWriteException expected) {
            assertFalse(new File(folder.getRoot(), "outside.txt").exists());
        }
    }

    @Test
    public void exportedItemRefersToItsResourcesFromItsRoot() {
        Widget widget = new Widget();
        widget.setName("weather");
        widget.setContextItemName("[BBHOST]");
        widget.setSourceProperty("$(contextRoot)/static/widgets/[BBHOST]/weather/index.html");
        // "weather-help" shares its name prefix with the item's directory "weather" but is a
        // sibling of it.
        widget.setProperty(new PropertyDefinition("help", new StringPropertyValue("$(contextRoot)/static/widgets/[BBHOST]/weather-help/x.html")));

        ItemExportTransformer transformer = new ItemExportTransformer();
        transformer.transform(widget);

        // The resources path is the directory of the source property with the "$(contextRoot)/"
        // prefix dropped, and the source becomes "$(itemRoot)/index.html".
        assertEquals("static/widgets/[BBHOST]/weather", transformer.getItemResourcesPath());
        assertEquals("$(itemRoot)/index.html", widget.getSourceProperty());
        // The help path stays untouched although its text starts with the item's directory name,
        // so only paths inside that directory are rewritten.
        assertEquals("$(contextRoot)/static/widgets/[BBHOST]/weather-help/x.html", widget.getPropertyValue("help"));
    }
}
