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
 * Approval jobs of a work package that waits for approval on the live chain, and the unlock request of a portal.
 */
public class ApprovalJobsTest extends OrchestratorWebTest {

    @Test
    public void anApproverSeesTheWaitingJobAndAnUnlockRequestRevokesItAndUnlocksThePortal() throws Exception {
        addPage("ursula", "one");
        addPage("ursula", "two");
        // A work package of two pages, started towards the live chain.
        String uuid = start("ursula", "live");
        // The approval job is read only after the work package has reached PUBLISHED_TO_STAGING.
        String approvalJob = value(awaitState(uuid, "PUBLISHED_TO_STAGING"), "/workpackage/approvalJobs/approvalJob/uuid");

        // More than zero rather than an exact count, since other tests may leave work packages
        // waiting.
        mvc.perform(as("anna", "approvers", get(PORTAL + "/approvaljobs/overview")))
                .andExpect(xpath("/approvaljobsoverview/totalWorkpackageCount > 0").booleanValue(true));
        mvc.perform(as("anna", "approvers", get("/approvaljobs/" + approvalJob)))
                .andExpect(xpath("/approvalJob/approvalJobState").string("AWAITING_APPROVAL"));
        // a cancel is for the orchestrators after the editorial one
        mvc.perform(as("ursula", "publishers", put("/approvaljobs/" + approvalJob + "/cancel")))
                .andExpect(status().isForbidden());

        // an administrator asks to unlock the portal: every work package in progress there is revoked
        mvc.perform(as("adam", "admin", "ROLE_ADMIN", post(PORTAL + "/unlockrequests"))).andExpect(status().isNoContent());

        // Waits for the revocation, which the unlock request sets off for every work package in
        // progress on the portal.
        awaitState(uuid, "REVOKED");
        assertTrue(StandIns.calls("unlockPortal").contains("site"));
        assertTrue(StandIns.calls("unlockItems").containsAll(Arrays.asList("one", "two")));
        mvc.perform(as("anna", "approvers", get("/approvaljobs/" + approvalJob)))
                .andExpect(xpath("/approvalJob/approvalJobState").string("REVOKED"));
        // An unknown approval job answers 404.
        mvc.perform(as("anna", "approvers", get("/approvaljobs/none"))).andExpect(status().isNotFound());
    }
}
