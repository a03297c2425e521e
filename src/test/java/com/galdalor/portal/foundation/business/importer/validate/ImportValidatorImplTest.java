/*
 * Checks ImportValidatorImpl against files on disk. A temporary folder is served through a
 * MockServletContext as the web app root and read by a WebappResourceReader, which the validator
 * uses to check the $(contextRoot) urls in an ExportBundle's server catalog items. The first
 * bundle names an existing icon, a missing page and a services url, and only the page must be
 * reported. The second bundle holds a container whose only resource url exists, together with a
 * plain text value, and it must pass.
 */
package com.galdalor.portal.foundation.business.importer.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.resource.impl.WebappResourceReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

/**
 * The import rule on resources: a bundle without its resource file imports only when every $(contextRoot) resource
 * its server catalog items name exists, services/ urls excepted.
 */
public class ImportValidatorImplTest {

    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so no
     * files are carried over between runs.
     */
    @Rule
    public TemporaryFolder webapp = new TemporaryFolder();

    @Test
    public void reportsTheMissingResourcesOfServerCatalogItems() throws Exception {
        // Only the icon is created on disk; mkdirs builds static/widgets/news first, because
        // createNewFile does not create parent directories.
        File icon = new File(webapp.getRoot(), "static/widgets/news/icon.png");
        icon.getParentFile().mkdirs();
        icon.createNewFile();
        WebappResourceReader reader = new WebappResourceReader(null);
        // The base path is the folder's file URI and the loader is a FileSystemResourceLoader, so
        // the mock context resolves resource paths against real files in the temporary folder.
        reader.setServletContext(new MockServletContext(webapp.getRoot().toURI().toString(),
                new FileSystemResourceLoader()));
        ImportValidatorImpl validator = new ImportValidatorImpl();
        validator.setResourceReader(reader);

        ExportBundle bundle = new ExportBundle();
        // The three values cover three cases: the icon exists, index.html does not, and
        // services/rest/news is exempt as a services url, so exactly one path is expected to be
        // missing.
        bundle.getServerWidgets().add(item(new Widget(), "$(contextRoot)/static/widgets/news/icon.png",
                "$(contextRoot)/static/widgets/news/index.html", "$(contextRoot)/services/rest/news"));
        ImportValidatorResponse missing = validator.validate(bundle);
        assertFalse(missing.isValid());
        // The missing path is reported relative to the web app root, without the $(contextRoot)/
        // prefix.
        assertEquals(paths("static/widgets/news/index.html"), paths(missing));

        // The same validator and bundle are reused; clearing the widgets leaves only the container
        // added next.
        bundle.getServerWidgets().clear();
        // "plain text" has no $(contextRoot) prefix, so it is not checked as a resource and does
        // not make the bundle invalid.
        bundle.getServerContainers().add(item(new Container(), "$(contextRoot)/static/widgets/news/icon.png", "plain text"));
        assertTrue(validator.validate(bundle).isValid());
    }

    /**
     * Names the item and gives it one string property per value, named property0, property1 and so
     * on; three values therefore yield property0 to property2.
     */
    private static <T extends Item> T item(T item, String... values) {
        item.setName("item");
        for (int i = 0; i < values.length; i++) {
            item.setProperty(new PropertyDefinition("property" + i, new StringPropertyValue(values[i])));
        }
        return item;
    }

    private static List<String> paths(String... paths) {
        List<String> list = new ArrayList<String>();
        for (String path : paths) {
            list.add(path);
        }
        return list;
    }

    /**
     * Collects only the paths of the reported missing resources, in the order the response gives
     * them.
     */
    private static List<String> paths(ImportValidatorResponse response) {
        List<String> list = new ArrayList<String>();
        for (ImportValidatorResponse.MissingResource resource : response.getMissingResource()) {
            list.add(resource.getPath());
        }
        return list;
    }
}
