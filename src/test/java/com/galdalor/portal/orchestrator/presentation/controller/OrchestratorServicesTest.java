/*
 * Checks over MockMvc the orchestrator's configuration, publish chain, node, health and cache
 * endpoints against its test configuration, and how it answers requests without credentials, with
 * wrong ones or as a user from as().
 */
package com.galdalor.portal.orchestrator.presentation.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import org.junit.Test;

/**
 * The configuration, the nodes, the health and the caches of the orchestrator, and who may ask for them.
 */
public class OrchestratorServicesTest extends OrchestratorWebTest {

    @Test
    public void thePublishChainsWithTheirPortalMappingsAndTheConfigurationAreRead() throws Exception {
        // Two chains: in "live" the nested second element targets the orchestrator "live", and
        // "preview" maps portal "site" to "site-preview".
        mvc.perform(as("anna", "approvers", get("/publishchains")))
                .andExpect(xpath("count(/publishChains/publishChain)").number(2.0))
                .andExpect(xpath("//publishChain[publishChainName='live']/publishChainElements/publishChainElement"
                        + "/publishChainElements/publishChainElement/targetOrchestrator").string("live"))
                .andExpect(xpath("//publishChain[publishChainName='preview']//portalMapping[sourcePortal='site']/targetPortal")
                        .string("site-preview"));
        mvc.perform(as("anna", "approvers", get("/configuration")))
                .andExpect(xpath("/configuration/name").string("editorial"))
                .andExpect(xpath("/configuration/hosts/host/contextPath").string("portalserver/"))
                .andExpect(xpath("/configuration/approvalGroups/approvalGroup").string("approvers"))
                .andExpect(xpath("/configuration/asynchImport").booleanValue(true));
        // An unknown configuration name answers 404 with the type ITEM_NOT_FOUND.
        mvc.perform(as("anna", "approvers", get("/configuration/elsewhere")))
                .andExpect(status().isNotFound()).andExpect(xpath("/errorMessage/type").string("ITEM_NOT_FOUND"));
    }

    @Test
    public void theEditorialNodeIsTheMasterAndOnlyAKnownNodeCanBeMadeMaster() throws Exception {
        // Reads the editorial node's id while checking that it is master, then makes it master
        // again, which must keep it master.
        String node = value(mvc.perform(as("anna", "approvers", get("/nodes")))
                .andExpect(xpath("/nodes/node[instanceName='editorial']/master").booleanValue(true)).andReturn(),
                "/nodes/node[instanceName='editorial']/nodeId");
        mvc.perform(as("anna", "approvers", put("/nodes/" + node + "/master")))
                .andExpect(xpath("/nodes/node[nodeId=" + node + "]/master").booleanValue(true));
        // 99 is no known node id, so the answer is 400 with a message naming that id.
        mvc.perform(as("anna", "approvers", put("/nodes/99/master")))
                .andExpect(status().isBadRequest()).andExpect(xpath("/errorMessage/message").string("Invalid node id: 99"));
    }

    @Test
    public void everybodySeesTheHealthButOnlyTheOrchestratorUserItsDetailsAndTheRest() throws Exception {
        // Without credentials the health answer shows only the status; with the orchestrator
        // user's credentials the db and diskSpace details appear.
        mvc.perform(get("/health")).andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("UP")).andExpect(jsonPath("$.db").doesNotExist());
        mvc.perform(get("/health").header("Authorization", "Basic YWRtaW46YWRtaW4="))
                .andExpect(jsonPath("$.db.status").value("UP")).andExpect(jsonPath("$.diskSpace.status").value("UP"));
        // /nodes answers 401 both without credentials and with the wrong ones.
        mvc.perform(get("/nodes")).andExpect(status().isUnauthorized());
        mvc.perform(get("/nodes").header("Authorization", "Basic YWRtaW46d3Jvbmc=")).andExpect(status().isUnauthorized());
    }

    @Test
    public void clearingTheCachesClearsThoseOfThePortalServer() throws Exception {
        // The recorded calls outlive single tests, so the count is compared before and after: one
        // DELETE must add exactly one clearCaches call.
        int before = StandIns.calls("clearCaches").size();
        mvc.perform(as("anna", "approvers", delete("/caches"))).andExpect(status().isNoContent());
        assertEquals(before + 1, StandIns.calls("clearCaches").size());
    }
}
