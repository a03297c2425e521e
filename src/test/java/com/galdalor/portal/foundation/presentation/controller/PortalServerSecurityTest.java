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
        MockHttpSession session = (MockHttpSession) mvc.perform(post("/bb-public-api/security/login")
                .param("j_username", "admin").param("j_password", "admin"))
                .andExpect(forwardedUrl("/bb-public-api/security/success"))
                .andReturn().getRequest().getSession();

        mvc.perform(get("/groups").session(session)).andExpect(status().isOk());
        mvc.perform(post("/bb-public-api/security/logout").session(session))
                .andExpect(forwardedUrl("/bb-public-api/security/logout-success"));
        mvc.perform(get("/groups").session(session))
                .andExpect(forwardedUrl("/bb-public-api/security/not-logged-in"));
        mvc.perform(get("/bb-public-api/security/not-logged-in"))
                .andExpect(status().isUnauthorized())
                .andExpect(xpath("/authenticationResult/code").string("LOGIN.NOT_LOGGED_IN"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        mvc.perform(post("/bb-public-api/security/login").param("j_username", "admin").param("j_password", "wrong"))
                .andExpect(forwardedUrl("/bb-public-api/security/failure?errorCode=Bad credentials"));
        mvc.perform(get("/bb-public-api/security/failure").param("errorCode", "Bad credentials"))
                .andExpect(status().isUnauthorized())
                .andExpect(xpath("/authenticationResult/isSuccess").string("false"));
        send(basic("admin", "wrong"), "GET", "/users", null)
                .andExpect(forwardedUrl("/bb-public-api/security/not-logged-in"));
    }

    @Test
    public void aUserMayReadPortalsButNotCreateThemNorManageGroups() throws Exception {
        String group = unique("readers");
        String user = unique("reader");
        send("POST", "/groups", "<group><name>" + group + "</name><role>USER</role></group>")
                .andExpect(status().isCreated());
        send("POST", "/users", "<user><username>" + user + "</username><password>secret</password><enabled>true</enabled>"
                + "<groups><group><name>" + group + "</name></group></groups></user>").andExpect(status().isCreated());

        String reader = basic(user, "secret");
        send(reader, "GET", "/portals", null).andExpect(status().isOk());
        send(reader, "POST", "/portals", "<portal><name>" + unique("p") + "</name></portal>")
                .andExpect(status().isForbidden());
        send(reader, "GET", "/groups", null).andExpect(forwardedUrl("/bb-public-api/security/access-denied"));
    }
}
