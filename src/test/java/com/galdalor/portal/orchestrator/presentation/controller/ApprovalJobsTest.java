package com.galdalor.portal.orchestrator.presentation.controller;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import java.util.Arrays;

import org.junit.Test;

/**
 * Approval jobs of a work package that waits for approval on the live chain, and the unlock requests of the portal's
 * publishers.
 */
public class ApprovalJobsTest extends OrchestratorWebTest {

    @Test
    public void anApproverSeesTheWaitingJobAndTheOwnersUnlockRequestRevokesItAndUnlocksThePortal() throws Exception {
        addPage("ursula", "one");
        addPage("ursula", "two");
        String uuid = start("ursula", "live");
        String approvalJob = value(awaitState(uuid, "PUBLISHED_TO_STAGING"), "/workpackage/approvalJobs/approvalJob/uuid");

        mvc.perform(as("anna", "approvers", get(PORTAL + "/approvaljobs/overview")))
                .andExpect(xpath("/approvaljobsoverview/totalWorkpackageCount > 0").booleanValue(true));
        mvc.perform(as("anna", "approvers", get("/approvaljobs/" + approvalJob)))
                .andExpect(xpath("/approvalJob/approvalJobState").string("AWAITING_APPROVAL"));
        // a cancel is for the orchestrators after the editorial one
        mvc.perform(as("ursula", "publishers", put("/approvaljobs/" + approvalJob + "/cancel")))
                .andExpect(status().isForbidden());

        mvc.perform(as("ursula", "publishers", post(PORTAL + "/unlockrequests"))).andExpect(status().isNoContent());

        awaitState(uuid, "REVOKED");
        assertTrue(StandIns.calls("unlockPortal").contains("site"));
        assertTrue(StandIns.calls("unlockItems").containsAll(Arrays.asList("one", "two")));
        mvc.perform(as("anna", "approvers", get("/approvaljobs/" + approvalJob)))
                .andExpect(xpath("/approvalJob/approvalJobState").string("REVOKED"));
        mvc.perform(as("anna", "approvers", get("/approvaljobs/none"))).andExpect(status().isNotFound());
    }
}
