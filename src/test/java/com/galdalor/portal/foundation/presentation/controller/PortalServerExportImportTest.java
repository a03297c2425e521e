/*
 * Each test builds a portal, exports it to a string with includeGroups=false, deletes the portal
 * and imports the string again, then checks that items come back under the same names. The order
 * matters: the export body has to be read before the delete. The 404 after the delete shows that
 * the portal's items are really gone before the import restores them. The third test sends the
 * export as a multipart upload with an empty resource part instead of posting it to the plain
 * import path.
 */
package com.galdalor.portal.foundation.presentation.controller;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * The model of a portal is exported and imported back: a new portal has the root link of its master pages, under
 * which the import links the master pages of the portal's catalog, and the templates that package imports name exist.
 * Tags that the portal did not have come with the items that name them, and back with the import; the default chromes
 * and icon that package widgets name are served, so an archive holding such widgets passes the import's check.
 */
public class PortalServerExportImportTest extends PortalServerWebTestSupport {

    @Test
    public void anExportedPortalIsImportedBack() throws Exception {
        String portal = createPortalWithCatalog();
        String base = "/portals/" + portal;
        // The master page root link must exist right after the portal is created, before any page
        // is added.
        send("GET", base + "/links/masterpage_root.xml", null).andExpect(status().isOk());
        // The page extends stdPage from the portal's catalog, and its title Start is the value the
        // check after the import reads.
        send("POST", base + "/pages", "<page><name>start</name><parentItemName>" + portal + "</parentItemName>"
                + "<extendedItemName>stdPage</extendedItemName><properties>" + property("title", "Start")
                + "</properties></page>").andExpect(status().isCreated());

        // The export is kept as text and sent back unchanged as the import body.
        String bundle = send("GET", "/export/portal?portalName=" + portal + "&includeGroups=false", null)
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        send("DELETE", base, null).andExpect(status().isNoContent());
        // A 404 for the page shows the delete removed the portal's pages as well as the portal.
        send("GET", base + "/pages/start.xml", null).andExpect(status().isNotFound());

        send("POST", "/import/portal", bundle).andExpect(status().isCreated());
        send("GET", base + "/pages/start.xml", null)
                .andExpect(xpath("/page/properties/property[@name='title']/value").string("Start"));
        // XPath count returns a number, hence 1.0. Exactly one link under masterpage_root may
        // carry sectionName stdPage, so the import links that master page once, not twice.
        send("GET", base + "/links.xml", null).andExpect(xpath("count(//link[parentItemName='masterpage_root']"
                + "/properties/property[@name='sectionName' and value='stdPage'])").number(1.0));
        // A server catalog widget with TemplateName Standard_Widget must be accepted with 204,
        // which needs that template to exist.
        send("POST", "/catalog", "<catalog><widget><name>" + unique("widget") + "</name><contextItemName>[BBHOST]"
                + "</contextItemName><properties>" + property("TemplateName", "Standard_Widget") + "</properties></widget>"
                + "</catalog>").andExpect(status().isNoContent());

        // Exporting an unknown portal name gives 404.
        send("GET", "/export/portal?portalName=nosuch&includeGroups=false", null).andExpect(status().isNotFound());
    }

    @Test
    public void newTagsAreStoredWithTheirItemsAndComeBackWithTheImport() throws Exception {
        String portal = createPortalWithCatalog();
        String base = "/portals/" + portal;
        // news is created through the page body rather than through the tags endpoint.
        send("POST", base + "/pages", "<page><name>start</name><parentItemName>" + portal + "</parentItemName>"
                + "<extendedItemName>stdPage</extendedItemName><tags><tag type=\"regular\">news</tag></tags></page>")
                .andExpect(status().isCreated());
        send("POST", base + "/widgets", "<widget><name>w1</name><parentItemName>start</parentItemName>"
                + "<extendedItemName>stdWidget</extendedItemName></widget>").andExpect(status().isCreated());
        // The PUT names news again and adds weather, so the portal ends up with two tags, not
        // three.
        send("PUT", base + "/widgets/w1", "<widget><name>w1</name><tags><tag type=\"regular\">news</tag>"
                + "<tag type=\"regular\">weather</tag></tags></widget>").andExpect(status().isNoContent());
        send("GET", base + "/tags.xml", null).andExpect(xpath("/tags/@totalSize").string("2"));

        String bundle = send("GET", "/export/portal?portalName=" + portal + "&includeGroups=false", null)
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        send("DELETE", base, null).andExpect(status().isNoContent());
        send("POST", "/import/portal", bundle).andExpect(status().isCreated());
        // The XPath string takes the first tag element, so this checks that the page's first tag
        // after the import is news.
        send("GET", base + "/pages/start.xml", null).andExpect(xpath("/page/tags/tag").string("news"));
        // A count of 1.0 shows that weather is back on the widget exactly once.
        send("GET", base + "/widgets/w1.xml", null).andExpect(xpath("count(/widget/tags/tag[.='weather'])").number(1.0));
        // The tag count equals the two seen before the export, so the import neither lost tags nor
        // doubled them.
        send("GET", base + "/tags.xml", null).andExpect(xpath("/tags/@totalSize").string("2"));
    }

    @Test
    public void anArchiveWithPackageWidgetsPassesTheResourceCheck() throws Exception {
        String portal = createPortalWithCatalog();
        String noChrome = unique("widget");
        String bare = unique("widget");
        // aurora is the shared path prefix of the chrome and icon values, and $(contextRoot) stays
        // literal inside the property values.
        String aurora = "$(contextRoot)/static/backbase.com.2012.aurora/";
        // noChrome names only the widget_none chrome, while bare names the default chrome and the
        // thumbnail icon, so together the archive refers to both chromes and the icon.
        send("POST", "/catalog", "<catalog><widget><name>" + noChrome + "</name><contextItemName>[BBHOST]</contextItemName>"
                + "<properties>" + property("widgetChrome", aurora + "html/chromes/widget_none.html") + "</properties>"
                + "</widget><widget><name>" + bare + "</name><contextItemName>[BBHOST]</contextItemName><properties>"
                + property("widgetChrome", aurora + "html/chromes/widget_default.html")
                + property("thumbnailUrl", aurora + "media/icons/icons-pmwidgets_bbwidget.png") + "</properties></widget>"
                + "</catalog>").andExpect(status().isNoContent());
        // Each portal entry takes the same name as its server entry, so the catalog path at the
        // end can use bare directly.
        send("POST", "/portals/" + portal + "/catalog", "<catalog><widget><name>" + noChrome + "</name><extendedItemName>"
                + noChrome + "</extendedItemName></widget><widget><name>" + bare + "</name><extendedItemName>" + bare
                + "</extendedItemName></widget></catalog>").andExpect(status().isNoContent());
        String bundle = send("GET", "/export/portal?portalName=" + portal + "&includeGroups=false", null)
                .andReturn().getResponse().getContentAsString();
        // The portal is deleted so that the upload must recreate it. The upload goes through mvc
        // with the ADMIN header because it is multipart: portalServerBundle holds the export and
        // resourceBundle is empty, so the chromes and icon the widgets name must come from the
        // server itself for the import's check to pass.
        send("DELETE", "/portals/" + portal, null).andExpect(status().isNoContent());

        // as the orchestrator sends an archive without resources
        mvc.perform(fileUpload("/import/bundles")
                .file(new MockMultipartFile("portalServerBundle", "PORTAL_SERVER", null, bundle.getBytes(StandardCharsets.UTF_8)))
                .file(new MockMultipartFile("resourceBundle", "RESOURCE", null, new byte[0])).header("Authorization", ADMIN))
                .andExpect(status().isCreated());
        // bare, the widget that names the default chrome and the icon, must be back in the portal
        // catalog after the upload.
        send("GET", "/portals/" + portal + "/catalog/" + bare + ".xml", null).andExpect(status().isOk());
    }
}
