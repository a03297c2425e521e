/*
 * Tests form login and logout, refused credentials, what USER-role accounts may do, per-item
 * rights, and the orchestrator proxy. The security layer answers an anonymous or denied request
 * either with a status or with a forward to a bb-public-api/security endpoint. MockMvc does not
 * follow forwards, so tests check the forwarded URL and call the endpoint directly where its body
 * matters. Groups and users get unique names because the database outlives each test.
 */
package com.galdalor.portal.foundation.presentation.controller;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * Log in and out at bb-public-api/security/..., and who may do what. The security layer answers by forwarding to
 * the endpoints of LoginController, which are asked directly where the forward's answer matters.
 */
public class PortalServerSecurityTest extends PortalServerWebTestSupport {

    @Test
    public void theFirstAdministratorLogsInAndOut() throws Exception {
        // Form login takes j_username and j_password. The session is taken from the request so
        // that later requests reuse the authenticated session instead of sending credentials.
        MockHttpSession session = (MockHttpSession) mvc.perform(post("/bb-public-api/security/login")
                .param("j_username", "admin").param("j_password", "admin"))
                .andExpect(forwardedUrl("/bb-public-api/security/success"))
                .andReturn().getRequest().getSession();

        // The logged-in session is enough to read groups.
        mvc.perform(get("/groups").session(session)).andExpect(status().isOk());
        // After logout the same session no longer authenticates, so the next request is forwarded
        // to not-logged-in.
        mvc.perform(post("/bb-public-api/security/logout").session(session))
                .andExpect(forwardedUrl("/bb-public-api/security/logout-success"));
        mvc.perform(get("/groups").session(session))
                .andExpect(forwardedUrl("/bb-public-api/security/not-logged-in"));
        // Called directly, the endpoint answers 401 with the LOGIN.NOT_LOGGED_IN code in its XML
        // body.
        mvc.perform(get("/bb-public-api/security/not-logged-in"))
                .andExpect(status().isUnauthorized())
                .andExpect(xpath("/authenticationResult/code").string("LOGIN.NOT_LOGGED_IN"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // A failed form login forwards with the failure message in errorCode, unencoded, space
        // included.
        mvc.perform(post("/bb-public-api/security/login").param("j_username", "admin").param("j_password", "wrong"))
                .andExpect(forwardedUrl("/bb-public-api/security/failure?errorCode=Bad credentials"));
        mvc.perform(get("/bb-public-api/security/failure").param("errorCode", "Bad credentials"))
                .andExpect(status().isUnauthorized())
                .andExpect(xpath("/authenticationResult/isSuccess").string("false"));
        // Wrong Basic credentials are forwarded to not-logged-in, not to the failure endpoint that
        // form login uses.
        send(basic("admin", "wrong"), "GET", "/users", null)
                .andExpect(forwardedUrl("/bb-public-api/security/not-logged-in"));
    }

    @Test
    public void aUserMayReadPortalsButNotCreateThemNorManageGroups() throws Exception {
        String group = unique("readers");
        String user = unique("reader");
        // A group with role USER, and a user who belongs only to it.
        send("POST", "/groups", "<group><name>" + group + "</name><role>USER</role></group>")
                .andExpect(status().isCreated());
        send("POST", "/users", "<user><username>" + user + "</username><password>secret</password><enabled>true</enabled>"
                + "<groups><group><name>" + group + "</name></group></groups></user>").andExpect(status().isCreated());

        String reader = basic(user, "secret");
        send(reader, "GET", "/portals", null).andExpect(status().isOk());
        // Creating a portal is refused with a plain 403, while group and user management forward
        // to access-denied, so both answers are checked.
        send(reader, "POST", "/portals", "<portal><name>" + unique("p") + "</name></portal>")
                .andExpect(status().isForbidden());
        send(reader, "GET", "/groups", null).andExpect(forwardedUrl("/bb-public-api/security/access-denied"));
        send(reader, "POST", "/users", "<user><username>" + unique("u") + "</username><password>secret</password>"
                + "<groups><group><name>admin</name></group></groups></user>")
                .andExpect(forwardedUrl("/bb-public-api/security/access-denied"));
        // The reader can neither disable nor delete the administrator.
        send(reader, "PUT", "/users/admin", "<user><username>admin</username><enabled>false</enabled></user>")
                .andExpect(forwardedUrl("/bb-public-api/security/access-denied"));
        send(reader, "DELETE", "/users/admin", null).andExpect(forwardedUrl("/bb-public-api/security/access-denied"));
    }

    @Test
    public void membersOfAGroupHaveTheRightsGivenToIt() throws Exception {
        String writers = unique("writers");
        String others = unique("others");
        String member = unique("member");
        String outsider = unique("outsider");
        // Each pair is {group, user}: member joins writers and outsider joins others, both with
        // role USER.
        for (String[] user : new String[][] {{writers, member}, {others, outsider}}) {
            send("POST", "/groups", "<group><name>" + user[0] + "</name><role>USER</role></group>")
                    .andExpect(status().isCreated());
            send("POST", "/users", "<user><username>" + user[1] + "</username><password>secret</password><enabled>true"
                    + "</enabled><groups><group><name>" + user[0] + "</name></group></groups></user>")
                    .andExpect(status().isCreated());
        }
        String portal = createPortalWithCatalog();
        String pages = "/portals/" + portal + "/pages";
        send("POST", pages, "<page><name>home</name><contextItemName>" + portal + "</contextItemName><extendedItemName>"
                + "stdPage</extendedItemName><properties>" + property("title", "Home") + "</properties></page>")
                .andExpect(status().isCreated());
        // Grants COLLABORATOR on home to the writers group; a group is named as a sid by the
        // "group_" prefix.
        send("PUT", pages + "/home/rights", "<rights><itemRight name=\"home\"><securityProfile>COLLABORATOR"
                + "</securityProfile><sid>group_" + writers + "</sid></itemRight></rights>").andExpect(status().isNoContent());

        String change = "<page><name>home</name><contextItemName>" + portal + "</contextItemName><properties>"
                + property("title", "Changed") + "</properties></page>";
        // The same change succeeds for a member of writers and is refused with 403 for a user of
        // the other group.
        send(basic(member, "secret"), "PUT", pages + "/home", change).andExpect(status().isNoContent());
        send(basic(outsider, "secret"), "PUT", pages + "/home", change).andExpect(status().isForbidden());
    }

    @Test
    public void theOrchestratorProxyNeedsALogin() throws Exception {
        // A null authorization sends no Authorization header, so the request is anonymous.
        send(null, "GET", "/orchestrator", null).andExpect(forwardedUrl("/bb-public-api/security/not-logged-in"));
        send(null, "DELETE", "/orchestrator/caches", null)
                .andExpect(forwardedUrl("/bb-public-api/security/not-logged-in"));
        send("GET", "/orchestrator", null).andExpect(status().isOk());
    }
}
