package com.galdalor.portal.orchestrator.presentation.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galdalor.portal.orchestrator.domain.configuration.BackbaseContextInitializer;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.xml.sax.InputSource;

/**
 * The orchestrator as it is wired for the web (its root and dispatcher contexts from spring/orchestrator, started by
 * its context initializer), on an in-memory H2 database, with the settings of orchestrator-test.properties named by the
 * JNDI entry backbase.config and the servers around it replaced by {@link StandIns}. Requests go through the security
 * filters as the configured orchestrator user; the acting user travels in the Base64 headers that UserUtils reads.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({
        // EditorialSettings has the highest precedence, so the JNDI entry is bound before
        // BackbaseContextInitializer and the root context read it.
        @ContextConfiguration(name = "root", locations = "classpath:com/galdalor/portal/orchestrator/orchestrator-web-test-context.xml",
                initializers = {OrchestratorWebTest.EditorialSettings.class, BackbaseContextInitializer.class}),
        @ContextConfiguration(name = "web", locations = "classpath:spring/orchestrator/orchestrator-servlet.xml")})
public abstract class OrchestratorWebTest {

    // Portal "site" on host "portalserver", which the preview chain maps to "site-preview".
    protected static final String PORTAL = "/hosts/portalserver/portals/site";

    @Autowired
    private WebApplicationContext context;

    // MockMvc applies no servlet filters of its own; without this chain, authentication and access
    // rules would not be exercised.
    @Autowired
    @Qualifier("springSecurityFilterChain")
    private Filter securityFilters;

    protected MockMvc mvc;

    /** Names the settings of the editorial orchestrator before its context starts. */
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public static class EditorialSettings implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext pContext) {
            useSettings("orchestrator-test.properties");
        }
    }

    /** Names the settings file of com/galdalor/portal/orchestrator in the JNDI entry backbase.config. */
    protected static void useSettings(String file) {
        try {
            // Any activated builder is replaced by an empty one, so this binding is the only entry
            // the context can see.
            SimpleNamingContextBuilder.emptyActivatedContextBuilder()
                    .bind("java:comp/env/backbase/config", "com/galdalor/portal/orchestrator/" + file);
        } catch (NamingException e) {
            // The checked NamingException is wrapped so that a failed binding stops the context
            // from starting.
            throw new IllegalStateException(e);
        }
    }

    @AfterClass
    public static void forgetTheSettings() {
        // Drops the binding so that a later test class binding other settings starts from an empty
        // naming context.
        SimpleNamingContextBuilder.getCurrentContextBuilder().clear();
    }

    @Before
    public void setUpMvc() {
        // A fresh MockMvc for each test; StandIns posts bundles to /publish through it, so they
        // reach this same application.
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(securityFilters).build();
        StandIns.orchestratorWeb = mvc;
    }

    /** A request of the portal server's proxy (logged in as the orchestrator user) for the given portal user. */
    protected static MockHttpServletRequestBuilder as(String user, String groups, MockHttpServletRequestBuilder request) {
        // Portal users act with ROLE_USER unless a test names other roles.
        return as(user, groups, "ROLE_USER", request);
    }

    protected static MockHttpServletRequestBuilder as(String user, String groups, String roles,
                                                      MockHttpServletRequestBuilder request) {
        return request.with(r -> {
            // Basic authentication logs the proxy in as the orchestrator user; the acting user
            // travels only in the three headers below.
            r.addHeader("Authorization", "Basic " + base64("admin:admin"));
            // Each header holds the Base64 of the UTF-8 text, e.g. "anna" is sent as "YW5uYQ==".
            r.addHeader("username", base64(user));
            r.addHeader("groups", base64(groups));
            r.addHeader("roles", base64(roles));
            return r;
        }).contentType(MediaType.APPLICATION_XML).accept(MediaType.APPLICATION_XML);
    }

    /** Adds the page to the user's active work package of portal "site" (made when there is none). */
    protected String addPage(String user, String page) throws Exception {
        // Answers the uuid of the new publish request; a second page for the same user lands in
        // the same active package.
        return value(mvc.perform(as(user, "publishers", post(PORTAL + "/workpackages/active/publishrequests")
                .content("<publishRequest><sourceItemReference><itemName>" + page + "</itemName><itemType>PAGE</itemType>"
                        + "<publishActionType>PUBLISH</publishActionType><repositoryReference>@portalRepository"
                        + "</repositoryReference></sourceItemReference></publishRequest>")))
                .andExpect(status().isCreated()).andReturn(), "/publishRequest/uuid");
    }

    /** Starts the publication of the user's active work package along the chain; answers its uuid. */
    protected String start(String user, String chain) throws Exception {
        // The uuid is fetched first because the start body needs it; the chain name doubles as the
        // work package name.
        String uuid = value(mvc.perform(as(user, "publishers", get(PORTAL + "/workpackages/active"))).andReturn(),
                "/workpackage/uuid");
        mvc.perform(as(user, "publishers", put("/workpackages/start").content("<workpackage><uuid>" + uuid
                + "</uuid><publishChainName>" + chain + "</publishChainName><workPackageName>" + chain
                + "</workPackageName></workpackage>"))).andExpect(status().isNoContent());
        return uuid;
    }

    /** Waits (up to ten seconds) until the work package is in the state; answers it as XML. */
    protected MvcResult awaitState(String uuid, String state) throws Exception {
        MvcResult workPackage = null;
        // The first try does not wait and the others wait 200 ms each, so at most 49 × 200 ms =
        // 9.8 s pass. A null result reads as null, so the loop never stops before the first
        // request.
        for (int tries = 0; tries < 50 && !state.equals(value(workPackage, "/workpackage/workPackageState")); tries++) {
            Thread.sleep(tries == 0 ? 0 : 200);
            workPackage = mvc.perform(as("pete", "publishers", get("/workpackages/" + uuid))).andReturn();
        }
        // If the state is never reached, the failure shows the last state that was seen.
        assertEquals(state, value(workPackage, "/workpackage/workPackageState"));
        return workPackage;
    }

    protected static String value(MvcResult result, String xpath) throws Exception {
        // A null result gives null rather than failing, which lets awaitState test the state
        // before its first request.
        return result == null ? null : XPathFactory.newInstance().newXPath().evaluate(xpath,
                new InputSource(new StringReader(result.getResponse().getContentAsString())));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
