/*
 * Tests the portal server's rendering paths against the web application context set up by
 * PortalServerWebTestSupport. Most requests go through MockMvc with send or mvc. Requests that
 * need PortalDispatcherServlet itself go through throughPortalServlet instead. That method builds
 * one servlet lazily, keeps it in a static field, and runs every request through Spring Security's
 * filter chain and then that servlet, always as the administrator. Each test creates its own
 * portal with createPortalWithCatalog, so item names stay apart in the database the tests share.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.presentation.renderer.PortalDispatcherServlet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.Filter;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.WebApplicationContext;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * Rendered pages, templates compiled for the browser, content templates and catalog items. Where the job rests on
 * PortalDispatcherServlet itself (its render step, its response wrappers), the request goes through that servlet as
 * web.xml declares it, behind Spring Security's filter chain.
 */
public class PortalServerRenderingTest extends PortalServerWebTestSupport {

    /**
     * Injected into each test instance; the first call to throughPortalServlet also initializes
     * the shared servlet from it.
     */
    @Autowired
    private WebApplicationContext dispatcherContext;

    /**
     * Static so it outlives the fresh instance JUnit creates for each test: the first test that
     * needs it initializes it, and later tests reuse that servlet as it is.
     */
    private static PortalDispatcherServlet portalServlet;

    /**
     * Builds the request against the context's servlet context with the admin Authorization
     * header. It then lets a MockFilterChain run the security filter first and the servlet at the
     * chain's end, so the response holds whatever either of them wrote.
     */
    private MockHttpServletResponse throughPortalServlet(MockHttpServletRequestBuilder builder) throws Exception {
        if (portalServlet == null) {
            portalServlet = new PortalDispatcherServlet();
            // The context is handed over before init, so init starts from the test's dispatcher
            // context; "portalserver" is the servlet name given in the config.
            portalServlet.setApplicationContext(dispatcherContext);
            portalServlet.init(new MockServletConfig(dispatcherContext.getServletContext(), "portalserver"));
        }
        MockHttpServletRequest request = builder.header("Authorization", ADMIN)
                .buildRequest(dispatcherContext.getServletContext());
        MockHttpServletResponse response = new MockHttpServletResponse();
        // MockFilterChain calls the given filters in order and then the servlet; a filter that
        // answers on its own (a redirect, a forward) stops the request before the servlet.
        new MockFilterChain(portalServlet, dispatcherContext.getBean("springSecurityFilterChain", Filter.class))
                .doFilter(request, response);
        return response;
    }

    /**
     * Builds home under the portal with a main container inside it, then makes home the portal's
     * DefaultLandingPage.
     */
    @Test
    public void aPortalLeadsToItsLandingPageRenderedByTheDefaultPageView() throws Exception {
        String portal = createPortalWithCatalog();
        String base = "/portals/" + portal;
        send("POST", base + "/pages", "<page><name>home</name><parentItemName>" + portal
                + "</parentItemName><extendedItemName>stdPage</extendedItemName></page>").andExpect(status().isCreated());
        send("POST", base + "/containers", "<container><name>main</name><parentItemName>home</parentItemName>"
                + "<extendedItemName>stdContainer</extendedItemName></container>").andExpect(status().isCreated());
        send("PUT", base, "<portal><name>" + portal + "</name><properties>" + property("DefaultLandingPage", "home")
                + "</properties></portal>").andExpect(status().isNoContent());

        // A landing page given as an item name redirects to that page under the portal, while an
        // absolute URL is redirected to unchanged.
        send("GET", base, null).andExpect(redirectedUrl(base + "/pages/home"));
        send("PUT", base, "<portal><name>" + portal + "</name><properties>"
                + property("DefaultLandingPage", "http://example.com/home") + "</properties></portal>");
        send("GET", base, null).andExpect(redirectedUrl("http://example.com/home"));
        // Pages without their own view forward to the default page JSP; the file check makes sure
        // that forward does not point at a missing JSP.
        String view = send("GET", base + "/pages/home", null)
                .andExpect(forwardedUrl("/WEB-INF/templates/default/page.jsp")).andReturn().getResponse().getForwardedUrl();
        assertTrue("the view ships", new File("src/main/webapp" + view).isFile());
        // The controller puts the rendered Page in the model under "item", with its children
        // loaded.
        Page page = (Page) send("GET", base + "/pages/home", null).andReturn().getModelAndView().getModel().get("item");
        assertEquals("the page comes with its children", "main", page.getChildren().get(0).getName());
        // The .xml suffix answers the same page as XML instead of the JSP.
        send("GET", base + "/pages/home.xml", null).andExpect(xpath("/page/children/container/name").string("main"));

        // An unknown portal answers 404 when it passes through the real servlet as well.
        assertEquals(404, throughPortalServlet(get("/portals/nosuch")).getStatus());
    }

    @Test
    public void failedBrowserRequestsEndOnTheServerSpecialPages() throws Exception {
        String base = "/portals/" + createPortalWithCatalog();
        send("POST", base + "/pages", "<page><name>home</name><extendedItemName>stdPage</extendedItemName></page>")
                .andExpect(status().isCreated());

        // A browser (Accept text/html) without credentials is redirected to the not-logged-in
        // endpoint rather than getting a 401.
        mvc.perform(get(base + "/pages/home").accept(MediaType.TEXT_HTML))
                .andExpect(redirectedUrl("/bb-public-api/security/not-logged-in"));
        // A missing page for a logged-in browser is answered by including, not forwarding to, the
        // error JSP with the message in its query string.
        String errorPage = mvc.perform(get(base + "/pages/nosuch").accept(MediaType.TEXT_HTML).header("Authorization", ADMIN))
                .andReturn().getResponse().getIncludedUrl();
        assertThat(errorPage, containsString("/WEB-INF/templates/default/error.jsp?errorMessage="));
        // The query string is stripped before the file check, so ".../error.jsp?errorMessage=x"
        // becomes ".../error.jsp".
        assertTrue("the view ships", new File("src/main/webapp" + errorPage.replaceFirst("\\?.*", "")).isFile());
    }

    /**
     * The template is served as compiled JavaScript; sending its Last-Modified back as
     * If-Modified-Since yields 304.
     */
    @Test
    public void templatesAreCompiledForTheBrowser() throws Exception {
        String lastModified = send("GET", "/templates/widget-default/template", null).andExpect(status().isOk())
                .andExpect(header().string("Content-Type", "text/javascript"))
                .andExpect(content().string(containsString("portal.defaults.widget = function")))
                .andReturn().getResponse().getHeader("Last-Modified");
        // mvc is used directly because send cannot add headers beyond Authorization.
        mvc.perform(get("/templates/widget-default/template").header("Authorization", ADMIN)
                .header("If-Modified-Since", lastModified)).andExpect(status().isNotModified());
        send("GET", "/templates/nosuch/template", null).andExpect(status().isNotFound());
    }

    @Test
    public void contentTemplatesAreRenderedFromParametersAndItemProperties() throws Exception {
        String portal = createPortalWithCatalog();
        // (?s) lets the dots cross line breaks, so the whole XML body is replaced by the text of
        // its uuid element.
        String uuid = send("GET", "/portals/" + portal + "/catalog/stdWidget", null).andReturn().getResponse()
                .getContentAsString().replaceAll("(?s).*<uuid>([^<]*)</uuid>.*", "$1");
        // Gives stdWidget a title property, which a later render reads through the widget's uuid.
        send("PUT", "/portals/" + portal + "/catalog/stdWidget", "<catalog><widget><name>stdWidget</name><properties>"
                + property("title", "From the widget") + "</properties></widget></catalog>")
                .andExpect(status().isNoContent());
        String template = "static/default/content.mustache";

        // Request parameters fill the mustache template, and the title comes out HTML-escaped:
        // "<b>Hi</b>" becomes "&lt;b&gt;Hi&lt;/b&gt;".
        MockHttpServletResponse response = throughPortalServlet(get("/contenttemplates/rendered")
                .param("templateUrl", template).param("title", "<b>Hi</b>").param("text", "Some text"));
        assertEquals(200, response.getStatus());
        assertThat(response.getContentAsString(), containsString("<h2>&lt;b&gt;Hi&lt;/b&gt;</h2>\n<p>Some text</p>"));
        // With a uuid and no title parameter, the title comes from the item's property instead.
        assertThat(throughPortalServlet(get("/contenttemplates/rendered").param("templateUrl", template)
                .param("uuid", uuid)).getContentAsString(), containsString("<h2>From the widget</h2>"));
        // Without templateUrl the request is answered 400.
        assertEquals(400, throughPortalServlet(get("/contenttemplates/rendered").param("title", "Hi")).getStatus());
    }

    @Test
    public void catalogItemsAreAnsweredAsXml() throws Exception {
        String portal = createPortalWithCatalog();
        // Catalog items are answered as XML by the servlet, and an unknown item answers 404.
        MockHttpServletResponse response = throughPortalServlet(get("/portals/" + portal + "/catalog/stdPage"));
        assertEquals(200, response.getStatus());
        assertThat(response.getContentAsString(), containsString("<page><name>stdPage</name>"));
        assertEquals(404, throughPortalServlet(get("/portals/" + portal + "/catalog/nosuch")).getStatus());
    }

    @Test
    public void staticFilesAreServedWithTheirCacheHeaders() throws Exception {
        String chrome = "/static/backbase.com.2012.aurora/html/chromes/widget_default.html";
        MockHttpServletResponse response = throughPortalServlet(get(chrome));
        assertEquals(200, response.getStatus());
        // The body must match the file under src/main/webapp byte for byte, and it carries a
        // one-minute Cache-Control.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp" + chrome)), response.getContentAsByteArray());
        assertEquals("max-age=60", response.getHeader("Cache-Control"));
        assertEquals(404, throughPortalServlet(get("/static/default/nosuch.soy")).getStatus());
    }
}
