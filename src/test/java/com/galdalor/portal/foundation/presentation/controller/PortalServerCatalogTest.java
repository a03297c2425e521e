/*
 * Checks that items posted to the server catalog under the [BBHOST] context become visible, and
 * that a portal catalog can extend them by name. The first test adds a feature, reads it both in
 * the list and by name, and deletes it twice, expecting 204 and then 404. The second test first
 * adds a content type and a repository to the server catalog, because the portal catalog entries
 * name them in extendedItemName. It then changes, reads and deletes them under the portal's own
 * short names ct and repo.
 */
package com.galdalor.portal.foundation.presentation.controller;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * The server and portal catalogs, and the features, content types and content repositories they hold.
 */
public class PortalServerCatalogTest extends PortalServerWebTestSupport {

    @Test
    public void featuresComeFromTheServerCatalog() throws Exception {
        String feature = unique("feature");
        // The catalog POST holds one feature entry and answers 204 rather than 201.
        send("POST", "/catalog", "<catalog><feature><name>" + feature + "</name><contextItemName>[BBHOST]</contextItemName>"
                + "</feature></catalog>").andExpect(status().isNoContent());
        send("GET", "/features", null).andExpect(content().string(containsString("<name>" + feature + "</name>")));
        send("GET", "/features/" + feature, null).andExpect(xpath("/feature/name").string(feature));
        // An unknown feature name gives 404.
        send("GET", "/features/nosuch", null).andExpect(status().isNotFound());
        send("DELETE", "/catalog/" + feature, null).andExpect(status().isNoContent());
        // Repeating the delete of the same feature gives 404, not a second 204.
        send("DELETE", "/catalog/" + feature, null).andExpect(status().isNotFound());
    }

    @Test
    public void contentTypesAndRepositoriesOfAPortal() throws Exception {
        String portal = createPortalWithCatalog();
        String type = unique("type");
        String repository = unique("repo");
        send("POST", "/catalog", "<catalog><contentType><name>" + type + "</name><contextItemName>[BBHOST]</contextItemName>"
                + "</contentType><contentRepository><name>" + repository + "</name><contextItemName>[BBHOST]"
                + "</contextItemName></contentRepository></catalog>").andExpect(status().isNoContent());
        // The portal entries get their own names, ct and repo, and extendedItemName links each one
        // to the server entry just created, so this post must come after the server catalog post.
        send("POST", "/portals/" + portal + "/catalog", "<catalog><contentType><name>ct</name><extendedItemName>" + type
                + "</extendedItemName></contentType><contentRepository><name>repo</name><extendedItemName>" + repository
                + "</extendedItemName></contentRepository></catalog>").andExpect(status().isNoContent());

        String base = "/portals/" + portal;
        send("GET", base + "/catalog", null).andExpect(content().string(containsString("<name>repo</name>")));
        // From here on, paths use the portal names ct and repo, not the generated server names.
        send("PUT", base + "/contenttypes/ct", "<contentType><name>ct</name><properties>" + property("title", "Type")
                + "</properties></contentType>").andExpect(status().isNoContent());
        send("GET", base + "/contenttypes/ct", null)
                .andExpect(xpath("/contentType/properties/property[@name='title']/value").string("Type"));
        // Only the 200 status of the rights listing is checked, not its content.
        send("GET", base + "/contentrepositories/repo/rights", null).andExpect(status().isOk());
        send("GET", base + "/contenttypes/nosuch", null).andExpect(status().isNotFound());

        send("DELETE", base + "/contentrepositories/repo", null).andExpect(status().isNoContent());
        // After the delete, the repository listing must no longer contain repo.
        send("GET", base + "/contentrepositories", null).andExpect(content().string(not(containsString("<name>repo</name>"))));
    }
}
