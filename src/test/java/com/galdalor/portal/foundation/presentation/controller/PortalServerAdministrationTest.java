/*
 * Drives the administration endpoints through the shared send helper and checks status codes,
 * XPath values and response text. Each test uses names from unique for the items it creates. The
 * template test runs a fixed lifecycle: create, reject a bad type, replace, read back, delete,
 * then expect 404. Each step depends on the one before it. The audit test posts a portal and polls
 * the event list until that portal's name appears, then checks the recorded action and the
 * metadata.
 */
package com.galdalor.portal.foundation.presentation.controller;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * Templates, tags, caches, statistics, the device configuration and the audit events.
 */
public class PortalServerAdministrationTest extends PortalServerWebTestSupport {

    @Test
    public void templatesOfTheFirstStartAndNewOnes() throws Exception {
        // page-default is read before anything is created, so it must already exist after the
        // server's first start, and its type must be PAGE.
        send("GET", "/templates/page-default", null).andExpect(xpath("/template/type").string("PAGE"));
        String template = unique("tmpl");
        // The same properties block goes into the valid create and the invalid one, so the only
        // difference between the next two posts is the type element.
        String properties = "<properties>" + property("DefaultDevice", "Web") + property("BundleName", "default")
                + property("Web", "widget.jsp") + "</properties>";
        send("POST", "/templates", "<template><name>" + template + "</name><type>WIDGET</type>" + properties
                + "</template>").andExpect(status().isCreated());
        // NOTHING is not an accepted template type, so the same body with that type must give 400.
        send("POST", "/templates", "<template><name>" + unique("tmpl") + "</name><type>NOTHING</type>" + properties
                + "</template>").andExpect(status().isBadRequest());
        // The PUT carries only the Web property, and the GET below checks that its value is now
        // other.jsp instead of widget.jsp.
        send("PUT", "/templates/" + template, "<template><name>" + template + "</name><type>WIDGET</type><properties>"
                + property("Web", "other.jsp") + "</properties></template>").andExpect(status().isNoContent());
        send("GET", "/templates/" + template, null)
                .andExpect(xpath("/template/properties/property[@name='Web']/value").string("other.jsp"));
        send("DELETE", "/templates/" + template, null).andExpect(status().isNoContent());
        // After the delete, the same name must give 404, which shows the DELETE took effect.
        send("GET", "/templates/" + template, null).andExpect(status().isNotFound());
    }

    @Test
    public void tagsOfAPortal() throws Exception {
        String portal = createPortalWithCatalog();
        send("POST", "/portals/" + portal + "/tags", "<tag type=\"regular\">news</tag>").andExpect(status().isCreated());
        send("POST", "/portals/" + portal + "/tags", "<tag type=\"regular\">sports</tag>").andExpect(status().isCreated());
        // A second regular tag named news gives 409, so a tag name cannot be added twice to one
        // portal.
        send("POST", "/portals/" + portal + "/tags", "<tag type=\"regular\">news</tag>").andExpect(status().isConflict());
        send("DELETE", "/portals/" + portal + "/tags/sports", null).andExpect(status().isNoContent());
        // news and sports were added and sports removed, so a totalSize of 1 also requires the new
        // portal to start with no tags of its own.
        send("GET", "/portals/" + portal + "/tags", null).andExpect(xpath("/tags/@totalSize").string("1"));
        // Deleting a tag name the portal does not have gives 404 rather than 204.
        send("DELETE", "/portals/" + portal + "/tags/nosuch", null).andExpect(status().isNotFound());
    }

    @Test
    public void cachesStatisticsAndDevices() throws Exception {
        // globalModelCache is cleared with 204, while an unknown cache name gives 404.
        send("DELETE", "/caches/globalModelCache", null).andExpect(status().isNoContent());
        send("DELETE", "/caches/nosuchcache", null).andExpect(status().isNotFound());
        // The ehcache and hibernate paths end in a slash and name no single cache, and both must
        // still answer 204.
        send("DELETE", "/caches/ehcache/", null).andExpect(status().isNoContent());
        send("DELETE", "/caches/hibernate/", null).andExpect(status().isNoContent());
        send("GET", "/ps_statistics/hibernate", null).andExpect(status().isOk())
                .andExpect(content().string(containsString("Hibernate statistics")));
        // The ehcache statistics must mention globalModelCache by name.
        send("GET", "/ps_statistics/ehcache", null).andExpect(content().string(containsString("globalModelCache")));
        // The device configuration must hold a device whose type attribute is smartphone.
        send("GET", "/configuration/devices", null).andExpect(xpath("/device-config/device[@type='smartphone']").exists());
    }

    @Test
    public void changesAreAudited() throws Exception {
        String portal = unique("audited");
        send("POST", "/portals", "<portal><name>" + portal + "</name></portal>").andExpect(status().isCreated());
        // the auditing handler runs asynchronously
        String events = "";
        // The loop polls up to 50 times, 100 ms apart, so the wait is capped near five seconds,
        // and it stops early once the portal name shows. If the name never shows, the loop ends
        // without failing and the XPath check below fails instead.
        for (int i = 0; i < 50 && !events.contains(portal); i++) {
            Thread.sleep(100);
            // The same ps=100 query is used here and in the check below, so both read the same
            // list.
            events = send("GET", "/auditevents?ps=100", null).andReturn().getResponse().getContentAsString();
        }
        // The event whose itemName is the new portal must record CREATE as its action.
        send("GET", "/auditevents?ps=100", null)
                .andExpect(xpath("/auditEvents/auditEvent[itemName='" + portal + "']/action").string("CREATE"));
        send("GET", "/auditmeta", null).andExpect(xpath("/auditMetadata/eventTypes/eventType").exists());
        // With null as the first argument, the request is forwarded to the not-logged-in page
        // instead of listing the events.
        send(null, "GET", "/auditevents", null).andExpect(forwardedUrl("/bb-public-api/security/not-logged-in"));
    }
}
