package com.galdalor.portal.foundation.presentation.controller;

import org.junit.Test;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * The model of a portal is exported and imported back: a new portal has the root link of its master pages, under
 * which the import links the master pages of the portal's catalog, and the templates that package imports name exist.
 * Tags that the portal did not have come with the items that name them, and back with the import.
 */
public class PortalServerExportImportTest extends PortalServerWebTestSupport {

    @Test
    public void anExportedPortalIsImportedBack() throws Exception {
        String portal = createPortalWithCatalog();
        String base = "/portals/" + portal;
        send("GET", base + "/links/masterpage_root.xml", null).andExpect(status().isOk());
        send("POST", base + "/pages", "<page><name>start</name><parentItemName>" + portal + "</parentItemName>"
                + "<extendedItemName>stdPage</extendedItemName><properties>" + property("title", "Start")
                + "</properties></page>").andExpect(status().isCreated());

        String bundle = send("GET", "/export/portal?portalName=" + portal + "&includeGroups=false", null)
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        send("DELETE", base, null).andExpect(status().isNoContent());
        send("GET", base + "/pages/start.xml", null).andExpect(status().isNotFound());

        send("POST", "/import/portal", bundle).andExpect(status().isCreated());
        send("GET", base + "/pages/start.xml", null)
                .andExpect(xpath("/page/properties/property[@name='title']/value").string("Start"));
        send("GET", base + "/links.xml", null).andExpect(xpath("count(//link[parentItemName='masterpage_root']"
                + "/properties/property[@name='sectionName' and value='stdPage'])").number(1.0));
        send("POST", "/catalog", "<catalog><widget><name>" + unique("widget") + "</name><contextItemName>[BBHOST]"
                + "</contextItemName><properties>" + property("TemplateName", "Standard_Widget") + "</properties></widget>"
                + "</catalog>").andExpect(status().isNoContent());

        send("GET", "/export/portal?portalName=nosuch&includeGroups=false", null).andExpect(status().isNotFound());
    }

    @Test
    public void newTagsAreStoredWithTheirItemsAndComeBackWithTheImport() throws Exception {
        String portal = createPortalWithCatalog();
        String base = "/portals/" + portal;
        send("POST", base + "/pages", "<page><name>start</name><parentItemName>" + portal + "</parentItemName>"
                + "<extendedItemName>stdPage</extendedItemName><tags><tag type=\"regular\">news</tag></tags></page>")
                .andExpect(status().isCreated());
        send("POST", base + "/widgets", "<widget><name>w1</name><parentItemName>start</parentItemName>"
                + "<extendedItemName>stdWidget</extendedItemName></widget>").andExpect(status().isCreated());
        send("PUT", base + "/widgets/w1", "<widget><name>w1</name><tags><tag type=\"regular\">news</tag>"
                + "<tag type=\"regular\">weather</tag></tags></widget>").andExpect(status().isNoContent());
        send("GET", base + "/tags.xml", null).andExpect(xpath("/tags/@totalSize").string("2"));

        String bundle = send("GET", "/export/portal?portalName=" + portal + "&includeGroups=false", null)
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        send("DELETE", base, null).andExpect(status().isNoContent());
        send("POST", "/import/portal", bundle).andExpect(status().isCreated());
        send("GET", base + "/pages/start.xml", null).andExpect(xpath("/page/tags/tag").string("news"));
        send("GET", base + "/widgets/w1.xml", null).andExpect(xpath("count(/widget/tags/tag[.='weather'])").number(1.0));
        send("GET", base + "/tags.xml", null).andExpect(xpath("/tags/@totalSize").string("2"));
    }
}
