package com.galdalor.portal.foundation.presentation.controller;

import org.junit.Test;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * The model of a portal is exported and imported back.
 */
public class PortalServerExportImportTest extends PortalServerWebTestSupport {

    @Test
    public void anExportedPortalIsImportedBack() throws Exception {
        String portal = createPortalWithCatalog();
        String base = "/portals/" + portal;
        send("POST", base + "/links", "<link><name>masterpage_root</name><parentItemName>" + portal
                + "</parentItemName></link>").andExpect(status().isCreated());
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

        send("GET", "/export/portal?portalName=nosuch&includeGroups=false", null).andExpect(status().isNotFound());
    }
}
