package com.galdalor.portal.foundation.presentation.controller;

import org.junit.Test;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * The model of a portal is exported and imported back: a new portal has the root link of its master pages, under
 * which the import links the master pages of the portal's catalog, and the templates that package imports name exist.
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
}
