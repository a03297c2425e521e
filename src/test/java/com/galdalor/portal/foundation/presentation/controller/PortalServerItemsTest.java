/*
 * Exercises the item endpoints of a portal, creating items top-down so each parent exists before
 * its child and deleting them bottom-up. Bulk changes use a PUT on the collection path with
 * several items in one body, and one item is then read back to confirm. The rights test grants
 * CONSUMER to ROLE_ANONYMOUS, first on one link and then on the whole portal. After that, a
 * request with null as the first send argument can read the portal.
 */
package com.galdalor.portal.foundation.presentation.controller;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * Portals, pages, containers, widgets and links: create, read, change (one and in bulk), rights and delete.
 */
public class PortalServerItemsTest extends PortalServerWebTestSupport {

    @Test
    public void portalsAreCreatedReadChangedAndDeleted() throws Exception {
        String portal = unique("portal");
        // A created portal answers 201 with a Location header of /portals/ followed by its name.
        send("POST", "/portals", "<portal><name>" + portal + "</name><properties>" + property("title", "One")
                + "</properties></portal>").andExpect(status().isCreated())
                .andExpect(header().string("Location", "/portals/" + portal));
        // Posting the same portal name again gives 409.
        send("POST", "/portals", "<portal><name>" + portal + "</name></portal>").andExpect(status().isConflict());

        send("PUT", "/portals/" + portal, "<portal><name>" + portal + "</name><properties>" + property("title", "Two")
                + "</properties></portal>").andExpect(status().isNoContent());
        // The title must now read Two from the PUT, not One from the create.
        send("GET", "/portals/" + portal + ".xml", null).andExpect(status().isOk())
                .andExpect(xpath("/portal/properties/property[@name='title']/value").string("Two"));
        send("GET", "/portals", null).andExpect(content().string(containsString("<name>" + portal + "</name>")));

        send("DELETE", "/portals/" + portal, null).andExpect(status().isNoContent());
        send("GET", "/portals/" + portal + ".xml", null).andExpect(status().isNotFound());
    }

    @Test
    public void pagesContainersAndWidgetsHangBelowEachOther() throws Exception {
        String portal = createPortalWithCatalog();
        String base = "/portals/" + portal;
        send("POST", base + "/pages", "<page><name>home</name><parentItemName>" + portal
                + "</parentItemName><extendedItemName>stdPage</extendedItemName></page>").andExpect(status().isCreated());
        send("POST", base + "/pages", "<page><name>about</name><parentItemName>" + portal
                + "</parentItemName><extendedItemName>stdPage</extendedItemName></page>").andExpect(status().isCreated());
        // lost has no extendedItemName, and that alone gives 400, since the two otherwise
        // identical posts above succeed.
        send("POST", base + "/pages", "<page><name>lost</name><parentItemName>" + portal
                + "</parentItemName></page>").andExpect(status().isBadRequest());
        // main hangs below page home and w1 below container main, so the chain portal, home, main,
        // w1 has to be built in that order.
        send("POST", base + "/containers", "<container><name>main</name><parentItemName>home</parentItemName>"
                + "<extendedItemName>stdContainer</extendedItemName></container>").andExpect(status().isCreated());
        send("POST", base + "/widgets", "<widget><name>w1</name><parentItemName>main</parentItemName>"
                + "<extendedItemName>stdWidget</extendedItemName></widget>").andExpect(status().isCreated());
        // A widget whose parent nosuch does not exist gives 404, not 400.
        send("POST", base + "/widgets", "<widget><name>w2</name><parentItemName>nosuch</parentItemName>"
                + "<extendedItemName>stdWidget</extendedItemName></widget>").andExpect(status().isNotFound());

        // One PUT on the pages collection changes both pages, and only about is read back.
        send("PUT", base + "/pages", "<pages><page><name>home</name><properties>" + property("title", "Home")
                + "</properties></page><page><name>about</name><properties>" + property("title", "About")
                + "</properties></page></pages>").andExpect(status().isNoContent());
        send("GET", base + "/pages/about.xml", null)
                .andExpect(xpath("/page/properties/property[@name='title']/value").string("About"));
        send("PUT", base + "/widgets/w1", "<widget><name>w1</name><properties>" + property("title", "W")
                + "</properties></widget>").andExpect(status().isNoContent());
        send("GET", base + "/containers", null).andExpect(content().string(containsString("<name>main</name>")));

        // The deletes run widget, container, page, the reverse of the creation order.
        send("DELETE", base + "/widgets/w1", null).andExpect(status().isNoContent());
        send("DELETE", base + "/containers/main", null).andExpect(status().isNoContent());
        send("DELETE", base + "/pages/about", null).andExpect(status().isNoContent());
        // home is still there, so the listing is checked only for the absence of about.
        send("GET", base + "/pages", null).andExpect(content().string(not(containsString("<name>about</name>"))));
    }

    @Test
    public void linksAndRights() throws Exception {
        String portal = createPortalWithCatalog();
        String base = "/portals/" + portal;
        // nav hangs directly below the portal, and one and two hang below nav.
        send("POST", base + "/links", "<link><name>nav</name><parentItemName>" + portal + "</parentItemName></link>")
                .andExpect(status().isCreated());
        send("POST", base + "/links", "<link><name>one</name><parentItemName>nav</parentItemName></link>")
                .andExpect(status().isCreated());
        send("POST", base + "/links", "<link><name>two</name><parentItemName>nav</parentItemName></link>")
                .andExpect(status().isCreated());
        // A second link named two under the same parent gives 409.
        send("POST", base + "/links", "<link><name>two</name><parentItemName>nav</parentItemName></link>")
                .andExpect(status().isConflict());
        send("PUT", base + "/links", "<links><link><name>one</name><properties>" + property("title", "One")
                + "</properties></link><link><name>two</name><properties>" + property("title", "Two")
                + "</properties></link></links>").andExpect(status().isNoContent());

        // The itemRight name repeats the link name used in the path.
        send("PUT", base + "/links/one/rights", "<rights><itemRight name=\"one\"><securityProfile>CONSUMER"
                + "</securityProfile><sid>ROLE_ANONYMOUS</sid></itemRight></rights>").andExpect(status().isNoContent());
        send("GET", base + "/links/one/rights", null)
                .andExpect(xpath("/rights/itemRight[sid='ROLE_ANONYMOUS']/securityProfile").string("CONSUMER"));
        // Granting CONSUMER on the portal to ROLE_ANONYMOUS is what lets the next request, with
        // null as its first argument, read the portal with 200.
        send("PUT", base + "/rights", "<rights><itemRight name=\"" + portal + "\"><securityProfile>CONSUMER"
                + "</securityProfile><sid>ROLE_ANONYMOUS</sid></itemRight></rights>").andExpect(status().isNoContent());
        send(null, "GET", "/portals/" + portal + ".xml", null).andExpect(status().isOk());

        // Bulk delete is a POST to delete/links.xml listing the names to remove. Only two is
        // listed, so one stays, and two then gives 404.
        send("POST", base + "/delete/links.xml", "<links><link><name>two</name></link></links>")
                .andExpect(status().isNoContent());
        send("GET", base + "/links/two.xml", null).andExpect(status().isNotFound());
    }
}
