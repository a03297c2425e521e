/*
 * Integration tests on the portal server's wiring, with the request helpers inherited from
 * PortalServerWebTestSupport. Before the root Spring context starts, SearchServer starts a Solr
 * test server and content services and binds their URLs into JNDI; when SolrTestServer reports
 * that it cannot run, Assume skips every test. Each test builds its own portal through REST calls,
 * and portalWithCatalog must run first because it sets the stdPage, stdContainer and stdWidget
 * fields that later request bodies read. portalWithMasterPages adds master pages on top of it,
 * linkToHome needs a page "home", publish walks the publishing calls, and uuidOf reads an item's
 * uuid from its XML.
 */
package com.galdalor.portal.foundation.presentation.controller;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import com.galdalor.portal.contentservices.ContentServicesTestServer;
import com.galdalor.portal.foundation.business.integration.ContentDao;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.manager.solr.SolrTestServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.commons.io.IOUtils;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The manager add-ons on the portal server's own wiring, with the search index in a real Solr and the versions in
 * real content services: search, the custom controllers with the duplication of a portal and its
 * repository, linked items and versions.
 */
@ContextHierarchy(@ContextConfiguration(name = "root", initializers = ManagerAddOnsWebTest.SearchServer.class))
public class ManagerAddOnsWebTest extends PortalServerWebTestSupport {

    /**
     * Assume in a BeforeClass method marks every test as skipped instead of failed when the server
     * cannot run.
     */
    @BeforeClass
    public static void searchServerCanRun() {
        Assume.assumeTrue("Jetty 8 and the Solr war are needed", SolrTestServer.available());
    }

    /**
     * Starts the search server and the content services and names them in the master settings (JNDI comes before
     * backbase.properties).
     */
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public static class SearchServer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        /**
         * An ApplicationContextInitializer runs before the context is refreshed, so the JNDI names
         * already exist when the context reads its settings.
         */
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            try {
                String url = SolrTestServer.start();
                // Replaces any JNDI builder set up earlier with an empty, activated one, then
                // binds the three names.
                SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
                jndi.bind("java:comp/env/manager/solr/master/url", url);
                // Master and slave both point at the same Solr server.
                jndi.bind("java:comp/env/manager/solr/slave/url", url);
                jndi.bind("java:comp/env/foundation/content/proxy/destination", ContentServicesTestServer.start());
            } catch (Exception e) {
                // initialize cannot throw checked exceptions, so a failed start is wrapped and
                // stops the context from being built.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Used directly, outside the REST API, to open CMIS sessions on a repository and to create and
     * read documents.
     */
    @Autowired
    private ContentDao contentDao;

    /** The catalog items of the portal made last: a page, a container and a widget of the default templates. */
    private String stdPage, stdContainer, stdWidget;

    /** A portal whose catalog holds a page, a container and a widget, under the names of the server catalog items. */
    private String portalWithCatalog() throws Exception {
        String portal = unique("portal");
        String item = unique("std");
        // These fields are overwritten by every call, so after a second call they name the second
        // portal's catalog items.
        stdPage = item + "page";
        stdContainer = item + "container";
        stdWidget = item + "widget";
        send("POST", "/portals", "<portal><name>" + portal + "</name></portal>").andExpect(status().isCreated());
        String server = "", own = "";
        // For each type, the server catalog gets an item in "[BBHOST]" with TemplateName
        // "<type>-default", and the portal's catalog gets an item of the same name extending it;
        // for a prefix "stdX" the page is "stdXpage" with "page-default".
        for (String type : new String[] {"page", "container", "widget"}) {
            server += "<" + type + "><name>" + item + type + "</name><contextItemName>[BBHOST]</contextItemName><properties>"
                    + property("TemplateName", type + "-default") + "</properties></" + type + ">";
            own += "<" + type + "><name>" + item + type + "</name><extendedItemName>" + item + type + "</extendedItemName></"
                    + type + ">";
        }
        // The server catalog is posted first so that the extendedItemName entries of the portal's
        // catalog can be resolved.
        send("POST", "/catalog", "<catalog>" + server + "</catalog>").andExpect(status().isNoContent());
        send("POST", "/portals/" + portal + "/catalog", "<catalog>" + own + "</catalog>").andExpect(status().isNoContent());
        return portal;
    }

    /** A portal (made with masterpage_root, the root of its master pages) and two master pages, Alpha and Beta, extending its catalog page. */
    private String portalWithMasterPages() throws Exception {
        String portal = portalWithCatalog();
        // Names are the lower-case "alpha" and "beta"; titles are "Alpha master" and "Beta
        // master".
        for (String title : new String[] {"Alpha", "Beta"}) {
            send("POST", "/portals/" + portal + "/masterpages", "<page><name>" + title.toLowerCase() + "</name>"
                    + "<extendedItemName>" + stdPage + "</extendedItemName><properties>" + property("title", title + " master")
                    + "</properties></page>").andExpect(status().isCreated());
        }
        return portal;
    }

    @Test
    public void searchFindsTheIndexedLinksOfAPortal() throws Exception {
        String portal = portalWithMasterPages();
        String base = "/portals/" + portal;
        // The portal is reindexed before any search, and the status must report OK.
        send("GET", base + "/solr/reindex", null).andExpect(status().isNoContent());
        send("GET", "/portals/solr/status", null).andExpect(xpath("/solr-status/status").string("OK"));

        // The upper-case query "MASTER" must find both master page titles, giving 2 suggestions.
        send("GET", base + "/pagemanagement/search/suggestions?query=MASTER", null)
                .andExpect(xpath("count(/suggestions/suggestion)").number(2.0))
                .andExpect(content().string(containsString("<title>Alpha master</title>")));
        // "alpha" matches only Alpha's link, whose title property is checked.
        send("GET", base + "/pagemanagement/search/links?query=alpha", null)
                .andExpect(xpath("count(/links/link)").number(1.0))
                .andExpect(xpath("/links/link/properties/property[@name='title']/value").string("Alpha master"));
        send("GET", base + "/pagemanagement/search/suggestions?query=@:adm", null)
                .andExpect(xpath("/suggestions/suggestion/title").string("admin"));
        // an unknown publish state finds nothing
        send("GET", base + "/pagemanagement/search/links?query=pub:nosuch", null)
                .andExpect(xpath("count(/links/link)").number(0.0));
        // other portals do not see the links
        send("GET", "/portals/" + portalWithCatalog() + "/pagemanagement/search/links?query=alpha", null)
                .andExpect(xpath("count(/links/link)").number(0.0));

        // masterpage_root holds the two master pages as children and nothing refers to it.
        String root = uuidOf(base + "/links/masterpage_root");
        send("GET", base + "/pagemanagement/links/delete/check?uuid=" + root, null)
                .andExpect(xpath("/delete-check/has-children").string("true"))
                .andExpect(xpath("/delete-check/has-references").string("false"));
        send("GET", base + "/pagemanagement/links/delete/check?uuid=nosuch", null).andExpect(status().isNotFound());
    }

    @Test
    public void masterPagesRightsDuplicatesAndReplicas() throws Exception {
        String portal = portalWithMasterPages();
        String base = "/portals/" + portal;
        // A master page without extendedItemName is refused, and the message names the missing
        // field.
        send("POST", base + "/masterpages", "<page><name>gamma</name></page>").andExpect(status().isBadRequest())
                .andExpect(content().string(containsString("extendedItemName must not be missing")));

        // "home" extends alpha, so alpha has one extension for the swap to move.
        send("POST", base + "/pages", "<page><name>home</name><extendedItemName>alpha</extendedItemName></page>")
                .andExpect(status().isCreated());
        // Swapping alpha's extensions to beta makes home extend beta.
        send("PUT", base + "/pages/alpha/swapextensions", "<page><name>beta</name></page>")
                .andExpect(status().isNoContent());
        send("GET", base + "/pages/home.xml", null).andExpect(xpath("/page/extendedItemName").string("beta"));

        // Stores rights that are not inherited; the read afterwards must show no inherited entry
        // at all.
        send("PUT", base + "/links/masterpage_root/advancedrights", "<rights><itemRight name=\"masterpage_root\" "
                + "inherited=\"false\"><securityProfile>ADMIN</securityProfile><sid>ROLE_ADMIN</sid></itemRight></rights>")
                .andExpect(status().isNoContent());
        send("GET", base + "/links/masterpage_root/advancedrights", null)
                .andExpect(content().string(containsString("inherited=\"false\"")))
                .andExpect(content().string(not(containsString("inherited=\"true\""))));
        // masterpage_root cannot be duplicated, while the page link made by linkToHome can.
        send("POST", base + "/links/masterpage_root/duplicate", null).andExpect(status().isBadRequest());
        linkToHome(base);
        send("POST", base + "/links/homelink/duplicate", null).andExpect(status().isCreated());

        send("POST", base + "/containers", "<container><name>box</name><parentItemName>home</parentItemName>"
                + "<extendedItemName>" + stdContainer + "</extendedItemName></container>").andExpect(status().isCreated());
        send("POST", base + "/widgets", "<widget><name>note</name><parentItemName>home</parentItemName>"
                + "<extendedItemName>" + stdWidget + "</extendedItemName></widget>").andExpect(status().isCreated());
        // Replicating "note" with targetName "box" puts the copy under box. A missing source item
        // gives 404.
        send("POST", base + "/items/note/replicate?includeSelf=true&targetName=box", null).andExpect(status().isOk())
                .andExpect(xpath("/widget/parentItemName").string("box"));
        send("POST", base + "/items/nosuch/replicate?includeSelf=true", null).andExpect(status().isNotFound());

        send(null, "GET", "/static/conf/uiEditingOptions.js", null).andExpect(status().isOk())
                .andExpect(header().string("Content-Type", containsString("javascript")))
                .andExpect(content().string(containsString("uiEditingOptions")));
    }

    @Test
    public void aPortalDuplicatesWithItsPagesWidgetAndRepository() throws Exception {
        String portal = portalWithCatalog();
        String base = "/portals/" + portal;
        send("POST", base + "/pages", "<page><name>home</name><extendedItemName>" + stdPage + "</extendedItemName></page>")
                .andExpect(status().isCreated());
        send("POST", base + "/widgets", "<widget><name>note</name><parentItemName>home</parentItemName><extendedItemName>"
                + stdWidget + "</extendedItemName></widget>").andExpect(status().isCreated());
        // the portal's own repository: made in content services, named by the portalRepository item of its catalog
        String source = uuidOf(base);
        // setDoOutput together with writing a body makes HttpURLConnection send a POST, creating
        // the repository directly in content services.
        HttpURLConnection create = (HttpURLConnection) new URL(ContentServicesTestServer.start() + "/bbp/repositories/")
                .openConnection();
        create.setDoOutput(true);
        create.setRequestProperty("Content-Type", "application/xml");
        create.getOutputStream().write(("<repositories xmlns=\"http://www.galdalor.com/content/model/1.0\"><repository>"
                + "<repositoryId>" + source + "</repositoryId><name>" + portal + "</name></repository></repositories>")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(201, create.getResponseCode());
        // The portal's catalog item portalRepository ties the portal to that repository through
        // its repositoryId property.
        send("POST", base + "/catalog", "<catalog><contentRepository><name>portalRepository</name><properties>"
                + property("repositoryId", source) + "</properties></contentRepository></catalog>")
                .andExpect(status().isNoContent());
        byte[] text = "two lines\nof text".getBytes(StandardCharsets.UTF_8);
        // Includes 0, 0xff, 0x80, LF and CR, so the copy must keep the bytes exactly, with no
        // change of line endings or character set.
        byte[] binary = {0, 1, 2, (byte) 0xff, (byte) 0x80, 10, 13};
        Folder root = contentDao.createSession(source).getRootFolder();
        contentDao.createDocument(document("notes.txt"), new ByteArrayInputStream(text), BigInteger.valueOf(text.length),
                root, "notes.txt", "text/plain", VersioningState.MAJOR);
        contentDao.createDocument(document("data.bin"), new ByteArrayInputStream(binary),
                BigInteger.valueOf(binary.length), root, "data.bin", "application/octet-stream", VersioningState.MAJOR);

        String copy = unique("copy");
        // Duplicating the portal must also copy its pages, widget and repository.
        send("POST", base + "/duplicate?targetName=" + copy, null).andExpect(status().isNoContent());
        send("GET", "/portals/" + copy + "/widgets/note.xml", null).andExpect(xpath("/widget/parentItemName").string("home"));
        // The copy's portalRepository points at the copy's own uuid, so a new repository was made
        // for it rather than shared.
        String target = uuidOf("/portals/" + copy);
        send("GET", "/portals/" + copy + "/contentrepositories/portalRepository.xml", null)
                .andExpect(xpath("//property[@name='repositoryId']/value").string(target));
        Session copied = contentDao.createSession(target);
        // Each document is read back by path from the copied repository and compared byte by byte;
        // try-with-resources closes each stream.
        for (Object[] expected : new Object[][] {{"/notes.txt", text}, {"/data.bin", binary}}) {
            try (InputStream content = contentDao.getDocument(copied, (String) expected[0]).getContentStream().getStream()) {
                assertArrayEquals((byte[]) expected[1], IOUtils.toByteArray(content));
            }
        }
        // The original portal still points at its own repository.
        send("GET", base + "/contentrepositories/portalRepository.xml", null)
                .andExpect(xpath("//property[@name='repositoryId']/value").string(source));
        // A second duplication to a name that now exists is refused with 409.
        send("POST", base + "/duplicate?targetName=" + copy, null).andExpect(status().isConflict());
    }

    /**
     * The minimal CMIS properties for a new document: its name and the base document type.
     */
    private static Map<String, Object> document(String name) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.NAME, name);
        properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
        return properties;
    }

    @Test
    public void linkedItemChildrenAreTabsWithStateLinks() throws Exception {
        String portal = portalWithMasterPages();
        String base = "/portals/" + portal;
        send("POST", base + "/pages", "<page><name>home</name><extendedItemName>alpha</extendedItemName></page>")
                .andExpect(status().isCreated());
        linkToHome(base);
        send("POST", base + "/containers", "<container><name>tabs</name><parentItemName>home</parentItemName>"
                + "<extendedItemName>" + stdContainer + "</extendedItemName></container>").andExpect(status().isCreated());
        String tabs = uuidOf(base + "/containers/tabs");

        // The new tab's Url property contains "/homelink/", the link that leads to the page
        // holding the tabs container.
        String first = send("POST", base + "/linkeditems/" + tabs + "/children", "<container><extendedItemName>"
                + stdContainer + "</extendedItemName><properties>" + property("title", "News") + "</properties></container>")
                .andExpect(status().isOk())
                .andExpect(xpath("/container/properties/property[@name='Url']/value").string(containsString("/homelink/")))
                .andReturn().getResponse().getContentAsString();
        // a child without a title is named after its place
        send("POST", base + "/linkeditems/" + tabs + "/children", "<container><extendedItemName>" + stdContainer
                + "</extendedItemName></container>")
                .andExpect(xpath("/container/properties/property[@name='title']/value").string("Tab 2"));

        // Takes the first child's uuid out of its response body by replacing the matched text with
        // its capture group.
        String child = first.replaceAll(".*<uuid>([^<]+)</uuid>.*", "$1");
        send("DELETE", base + "/linkeditems/" + tabs + "/children/" + child, null).andExpect(status().isOk());
        // Deleting the same child again gives 404, as does adding a child to an unknown linked
        // item.
        send("DELETE", base + "/linkeditems/" + tabs + "/children/" + child, null).andExpect(status().isNotFound());
        send("POST", base + "/linkeditems/nosuch/children", "<container/>").andExpect(status().isNotFound());
    }

    @Test
    public void approvedPublicationsBecomeVersionsToPreviewAndRestore() throws Exception {
        String portal = portalWithCatalog();
        String base = "/portals/" + portal;
        send("POST", base + "/pages", "<page><name>home</name><extendedItemName>" + stdPage + "</extendedItemName>"
                + "<properties>" + property("title", "First") + "</properties></page>").andExpect(status().isCreated());
        linkToHome(base);
        String link = uuidOf(base + "/links/homelink");
        // The first publication creates one Approved version, whose publishId is cut out with a
        // regex that also spans line breaks.
        publish(portal, "homelink");
        String first = send("GET", "/versions/" + link, null).andExpect(xpath("count(/versions/version)").number(1.0))
                .andExpect(xpath("/versions/version/status").string("Approved")).andReturn().getResponse()
                .getContentAsString().replaceFirst("(?s).*<publishId>([^<]+)</publishId>.*", "$1");
        // Changing the title to "Second" and publishing again adds a second version.
        send("PUT", base + "/pages/home", "<page><name>home</name><properties>" + property("title", "Second")
                + "</properties></page>").andExpect(status().isNoContent());
        publish(portal, "homelink");
        send("GET", "/versions/" + link, null).andExpect(xpath("count(/versions/version)").number(2.0));

        // A version is addressed through the link's uuid and the publishId of the first
        // publication.
        String version = base + "/pages/" + link + "/version/" + first;
        // The preview renders a view; its model attribute "item" is the page as it was at that
        // version.
        Object preview = send("GET", version + "/preview", null).andExpect(status().isOk()).andReturn()
                .getModelAndView().getModel().get("item");
        assertEquals("First", ((Page) preview).getTitle());
        send("GET", version + "/restorable", null).andExpect(status().isOk())
                .andExpect(xpath("count(/restorewarnings/restorewarning)").number(0.0));
        send("GET", base + "/pages/" + link + "/version/nosuch/preview", null).andExpect(status().isNotFound());

        // Restoring the first version brings the title "First" back on the page.
        send("POST", "/versions/" + link + "/restore/" + first, null).andExpect(status().isNoContent());
        send("GET", base + "/pages/home.xml", null)
                .andExpect(xpath("/page/properties/property[@name='title']/value").string("First"));

        // A publication of one item alone is versioned too.
        send("POST", base + "/links", "<link><name>solo</name><properties>" + property("itemType", "menuHeader")
                + "</properties></link>").andExpect(status().isCreated());
        // A menu header with no page behind it, published alone, still gets one version.
        publish(portal, "solo");
        send("GET", "/versions/" + uuidOf(base + "/links/solo"), null).andExpect(xpath("count(/versions/version)").number(1.0));
    }

    @Test
    public void structuredContentInstancesFollowTheSchemaOfTheirType() throws Exception {
        String type = unique("recipe");
        // Uploads a JSON schema that requires a string "title", stored under the name
        // "<type>.json".
        mvc.perform(fileUpload("/bb-admin-api/resources").file(new MockMultipartFile("file", "recipe.json", "application/json",
                ("{\"type\":\"object\",\"properties\":{\"title\":{\"type\":\"string\"}},"
                        + "\"required\":[\"title\"]}").getBytes(StandardCharsets.UTF_8)))
                .param("name", type + ".json").header("Authorization", ADMIN))
                .andExpect(status().isOk());
        // A content type in the server catalog whose src names the uploaded schema, so that
        // typedefs can serve it.
        send("POST", "/catalog", "<catalog><contentType><name>" + type + "</name><contextItemName>[BBHOST]"
                + "</contextItemName><properties>" + property("src", type + ".json") + "</properties></contentType>"
                + "</catalog>").andExpect(status().isNoContent());
        send("GET", "/typedefs/" + type, null).andExpect(status().isOk()).andExpect(content().string(containsString("\"required\"")));

        // Reads the root folder through content services' AtomPub binding. The "\\A" delimiter
        // makes the Scanner return the whole stream as one token, and the regex takes the first
        // cmis:objectId value.
        URLConnection rootFolder = new URL(ContentServicesTestServer.start() + "/atom/contentRepository/path?path=/")
                .openConnection();
        rootFolder.setRequestProperty("Authorization", ADMIN);
        String folder = new Scanner(rootFolder.getInputStream(), "UTF-8").useDelimiter("\\A").next()
                .replaceFirst("(?s).*?\"cmis:objectId\"[^>]*><cmis:value>([^<]+)<.*", "$1");
        String instances = "/structuredcontent/repositories/contentRepository/instances";
        String soup = "{\"cmisFolderObjectId\":\"" + folder + "\",\"structuredContentType\":\"" + type
                + "\",\"instanceName\":\"" + type + "-soup\",\"instanceData\":";
        // Valid data with a title is stored with 204.
        json(post(instances), soup + "{\"title\":\"Soup\"}}").andExpect(status().isNoContent());
        // its content event is audited (asynchronously)
        String events = "";
        // The audit event is written asynchronously, so the events are polled up to 50 times at
        // 100 ms, about 5 seconds, before the final check. The event names the instance as the
        // path "/<type>-soup" and has the type CONTENT.
        for (int i = 0; i < 50 && !events.contains(type + "-soup"); i++) {
            Thread.sleep(100);
            events = send("GET", "/auditevents?ps=100", null).andReturn().getResponse().getContentAsString();
        }
        send("GET", "/auditevents?ps=100", null).andExpect(
                xpath("/auditEvents/auditEvent[itemName='/" + type + "-soup']/itemType").string("CONTENT"));
        // Data without the required title fails schema validation.
        json(post(instances), soup.replace("-soup", "-bad") + "{\"minutes\":1}}")
                .andExpect(content().string(containsString("invalid according to schema")));
        // Renaming the key "instanceName" to "name" leaves the instance without a name, giving
        // 400.
        json(post(instances), soup.replace("\"instanceName\"", "\"name\"") + "{}}").andExpect(status().isBadRequest());
        json(put(instances + "/nosuch"), "{\"instanceData\":{\"title\":\"Stew\"}}")
                .andExpect(content().string(containsString("CMIS Document not found")));
    }

    /**
     * Sends the body as JSON with the admin Authorization header.
     */
    private ResultActions json(MockHttpServletRequestBuilder request, String body) throws Exception {
        return mvc.perform(request.header("Authorization", ADMIN).contentType(MediaType.APPLICATION_JSON)
                .content(body));
    }

    /** Publishes the items of a link as the orchestrator does: publication set, lock, approval. */
    private void publish(String portal, String link) throws Exception {
        // Creates a publication set for the link, then locks and approves the item references it
        // returns, in that order and with the same references.
        String set = send("POST", "/publishing/createPublicationSet", "<sourceItemRef><contextItemName>" + portal
                + "</contextItemName><itemName>" + link + "</itemName><itemType>Link</itemType>"
                + "<publishActionType>PUBLISH</publishActionType></sourceItemRef>").andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // The non-greedy match keeps only the first itemRefs element from the publication set.
        String refs = set.replaceFirst("(?s).*?(<itemRefs>.*?</itemRefs>).*", "$1");
        send("PUT", "/publishing/lock", refs).andExpect(status().isOk());
        send("PUT", "/publishing/approve?user=admin", refs).andExpect(status().isOk());
    }

    /** A menu header "nav" and below it the page link "homelink" to the page "home". */
    private void linkToHome(String base) throws Exception {
        // The page "home" must already exist, since the link's ItemRef holds its uuid.
        send("POST", base + "/links", "<link><name>nav</name><properties>" + property("itemType", "menuHeader")
                + "</properties></link>").andExpect(status().isCreated());
        send("POST", base + "/links", "<link><name>homelink</name><parentItemName>nav</parentItemName><properties>"
                + property("itemType", "page") + "<property name=\"ItemRef\"><value type=\"uuidRef\">"
                + uuidOf(base + "/pages/home") + "</value></property></properties></link>").andExpect(status().isCreated());
    }

    /**
     * Reads the item's XML with a ".xml" suffix and requires 200, so an unknown path fails here.
     */
    private String uuidOf(String path) throws Exception {
        String xml = send("GET", path + ".xml", null).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // a link names the uuid of the item it refers to first
        return xml.replaceFirst("(?s)<referencedItem>.*</referencedItem>", "").replaceFirst("(?s).*?<uuid>([^<]+)</uuid>.*", "$1");
    }
}
