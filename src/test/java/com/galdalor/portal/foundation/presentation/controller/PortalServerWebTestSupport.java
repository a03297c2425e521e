/*
 * Starts the portal server as its web.xml does, with a root context, a dispatcher child context,
 * and Spring Security's filter chain put in front of MockMvc before each test. The test settings
 * bind database URLs and, without content services, an export/import profile into JNDI before the
 * application's own initializer runs. The helpers build Basic headers, unique names and property
 * XML, send requests as the administrator by default, and create a portal whose catalog items have
 * the fixed names stdPage, stdContainer and stdWidget. The database is shared, so tests keep apart
 * by unique names.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.foundation.integration.context.BackbaseContextInitializer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.Filter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/**
 * The portal server as web.xml starts it: the root context of spring/portalserver with BackbaseContextInitializer
 * (master settings, profiles, H2 database with the first-start data), the dispatcher's context and Spring Security's
 * filter chain in front. Requests are sent as the first administrator (HTTP Basic) unless a test says otherwise.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
        // TestSettings is listed before BackbaseContextInitializer, so its JNDI bindings are
        // already in place when the application's settings are read.
        @ContextConfiguration(name = "root", locations = "classpath:spring/portalserver/portalserver-context.xml",
                initializers = {PortalServerWebTestSupport.TestSettings.class, BackbaseContextInitializer.class}),
        @ContextConfiguration(name = "dispatcher", locations = "classpath:spring/portalserver/portalserver-servlet.xml")})
public abstract class PortalServerWebTestSupport {

    // The header value for admin/admin, that is "Basic YWRtaW46YWRtaW4=".
    protected static final String ADMIN = basic("admin", "admin");

    /**
     * The settings of these tests (JNDI comes before backbase.properties): their own H2 databases under
     * target/test-data/portalserver, not the app's; and, as no content services runs beside them unless a test names
     * them, the export/import profile that keeps package resources out of it.
     */
    public static class TestSettings implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            try {
                // An existing builder is reused, which keeps bindings made earlier in the same
                // JVM; otherwise an empty one is created and activated as the JNDI provider that
                // new InitialContext instances see.
                SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.getCurrentContextBuilder();
                if (jndi == null) {
                    jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
                }
                // H2 file URLs relative to the working directory.
                jndi.bind("java:comp/env/foundation/jdbc/url", "jdbc:h2:./target/test-data/portalserver/foundation");
                jndi.bind("java:comp/env/auditing/jdbc/url", "jdbc:h2:./target/test-data/portalserver/auditing");
                try {
                    // If something already binds the content proxy destination, the export/import
                    // profile is left alone; only when the name is missing is the "none" profile
                    // bound.
                    new InitialContext().lookup("java:comp/env/foundation/content/proxy/destination");
                } catch (NameNotFoundException noContentServices) {
                    jndi.bind("java:comp/env/foundation/exportimport/profile", "ps-exportimport-none");
                }
            } catch (NamingException e) {
                // Any other naming failure stops the context from starting.
                throw new IllegalStateException(e);
            }
        }
    }

    // In a context hierarchy the test instance is wired from the lowest level, here the dispatcher
    // context.
    @Autowired
    private WebApplicationContext dispatcherContext;

    protected MockMvc mvc;

    @Before
    public void setUpMockMvc() {
        Filter securityFilterChain = dispatcherContext.getBean("springSecurityFilterChain", Filter.class);
        mvc = MockMvcBuilders.webAppContextSetup(dispatcherContext).addFilters(securityFilterChain).build();
    }

    protected static String basic(String username, String password) {
        // Base64 of "user:password" in UTF-8; for example basic("admin", "admin") gives "Basic
        // YWRtaW46YWRtaW4=".
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** A name no other test has used, so that tests sharing the database do not meet. */
    protected static String unique(String prefix) {
        // The first eight characters of a random UUID are hex digits, so unique("portal") gives
        // "portal" followed by eight of them.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    protected static String property(String name, String value) {
        // The value goes in as is, so any markup in it becomes part of the XML body.
        return "<property name=\"" + name + "\"><value type=\"string\">" + value + "</value></property>";
    }

    protected ResultActions send(String method, String path, String xmlBody) throws Exception {
        return send(ADMIN, method, path, xmlBody);
    }

    protected ResultActions send(String authorization, String method, String path, String xmlBody) throws Exception {
        // method must name an HttpMethod constant such as "GET" or "PUT"; valueOf throws on any
        // other string. A null authorization sends the request anonymously, and a null body sends
        // no content type.
        MockHttpServletRequestBuilder builder = request(org.springframework.http.HttpMethod.valueOf(method), path);
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        if (xmlBody != null) {
            builder.contentType(MediaType.APPLICATION_XML).content(xmlBody);
        }
        return mvc.perform(builder);
    }

    /** A portal with a portal catalog page, container and widget that extend server catalog items. */
    protected String createPortalWithCatalog() throws Exception {
        String portal = unique("portal");
        String page = unique("page");
        String container = unique("container");
        String widget = unique("widget");
        send("POST", "/portals", "<portal><name>" + portal + "</name><properties>" + property("title", portal)
                + "</properties></portal>").andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers
                .status().isCreated());
        // Server catalog items under the [BBHOST] context, each with a unique name.
        send("POST", "/catalog", "<catalog><page><name>" + page + "</name><contextItemName>[BBHOST]</contextItemName></page>"
                + "<container><name>" + container + "</name><contextItemName>[BBHOST]</contextItemName></container>"
                + "<widget><name>" + widget + "</name><contextItemName>[BBHOST]</contextItemName></widget></catalog>");
        // The portal's catalog items extend those server items under fixed names, so tests can
        // refer to stdPage, stdContainer and stdWidget in any portal.
        send("POST", "/portals/" + portal + "/catalog", "<catalog><page><name>stdPage</name><extendedItemName>" + page
                + "</extendedItemName></page><container><name>stdContainer</name><extendedItemName>" + container
                + "</extendedItemName></container><widget><name>stdWidget</name><extendedItemName>" + widget
                + "</extendedItemName></widget></catalog>");
        return portal;
    }
}
