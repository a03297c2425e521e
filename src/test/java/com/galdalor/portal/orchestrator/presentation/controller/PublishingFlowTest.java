/*
 * Runs work packages end to end through the web context that OrchestratorWebTest builds. Each test
 * fills a user's active package with addPage, starts it with start, and polls it with awaitState.
 * It then reads what reached the other servers from StandIns.calls, which records into one static
 * map that nothing clears. Because of that shared map, the assertions check containment, never
 * exact counts.
 */
package com.galdalor.portal.orchestrator.presentation.controller;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Work packages on their way along the publish chains of orchestrator/publish-chains.xml, through the REST API of the
 * work packages, publish requests, approval jobs, publishing jobs and /publish.
 */
public class PublishingFlowTest extends OrchestratorWebTest {

    @Test
    public void twoPagesGoAlongThePreviewChainIntoTheMappedPortalAndAreUnlocked() throws Exception {
        // The first publish request makes pete's active work package of portal "site", and the
        // second joins it, so the package counts two requests.
        addPage("pete", "home");
        addPage("pete", "about");
        mvc.perform(as("pete", "publishers", get(PORTAL + "/workpackages/active")))
                .andExpect(xpath("count(/workpackage/publishRequests/publishRequest)").number(2.0));

        // Publishing runs after the start request has answered, so the state is polled until it
        // reaches PUBLISHED.
        MvcResult published = awaitState(start("pete", "preview"), "PUBLISHED");

        // The portal server's publish records the whole bundle text, and the export names each
        // bundle after its items, so each page shows up as its own bundle with site-preview as the
        // override context.
        for (String page : new String[] {"home", "about"}) {
            assertTrue(StandIns.calls("publish").stream().anyMatch(bundle -> bundle.contains(
                    "<bundleName>" + page + "</bundleName><overrideContextItemName>site-preview<")));
        }
        // Lock and unlock calls record the item names of every ItemRef in their Iterable
        // arguments.
        assertTrue(StandIns.calls("lockItems").containsAll(Arrays.asList("home", "about")));
        assertTrue(StandIns.calls("unlockItems").containsAll(Arrays.asList("home", "about")));
        // the publishing job states that an editorial orchestrator asks of its targets
        String job = value(published, "//publishingJob/publishRequestPublishingJobs/publishRequestPublishingJob[1]/uuid");
        // The states endpoint answers the publishing status of each job uuid posted to it.
        mvc.perform(as("pete", "publishers", post("/publishrequestpublishingjobs/states").content(
                "<publishRequestPublishingJobs><publishRequestPublishingJob><uuid>" + job
                        + "</uuid></publishRequestPublishingJob></publishRequestPublishingJobs>")))
                .andExpect(xpath("//publishRequestPublishingJob[uuid='" + job + "']/publishingJobStatus").string("PUBLISHED"));
    }

    @Test
    public void theLiveChainSendsAWorkPackageToLiveOnceItsRequestsAndThenItAreApproved() throws Exception {
        addPage("paul", "news");
        addPage("paul", "contact");
        String uuid = start("paul", "live");
        // The live chain stops at PUBLISHED_TO_STAGING until its approvals are given.
        MvcResult staged = awaitState(uuid, "PUBLISHED_TO_STAGING");
        // The approval job of the work package itself, as against those of its publish requests.
        String packageApproval = value(staged, "/workpackage/approvalJobs/approvalJob/uuid");

        // The package cannot be approved while any of its requests is unapproved: 409 with that
        // message.
        mvc.perform(as("anna", "approvers", put("/approvaljobs/" + packageApproval).content(approved())))
                .andExpect(status().isConflict())
                .andExpect(xpath("/errorMessage/message").string("Not all of the PublishRequests in the given WorkPackage are approved!"));
        for (String request : new String[] {"1", "2"}) {
            // XPath positions count from 1, so "1" and "2" pick the two publish requests.
            String requestApproval = value(staged, "/workpackage/publishRequests/publishRequest[" + request + "]/approvalJobs/approvalJob/uuid");
            mvc.perform(as("anna", "approvers", put("/approvaljobs/" + requestApproval).content(approved())))
                    .andExpect(status().isNoContent());
        }
        // With both requests approved, the same approval of the package now succeeds.
        mvc.perform(as("anna", "approvers", put("/approvaljobs/" + packageApproval).content(approved())))
                .andExpect(status().isNoContent());

        awaitState(uuid, "PUBLISHING");
        // "live" is not this orchestrator's configured name, so the publish to it is only
        // recorded, as the work package uuid under "publish to live".
        assertTrue(StandIns.calls("publish to live").contains(uuid));
        // the approval is an audit event in the auditing database
        boolean audited = false;
        // Polls up to 25 times at 200 ms (about five seconds), since the event is not assumed to
        // be stored by the time the approval has answered.
        for (int tries = 0; tries < 25 && !audited; tries++) {
            Thread.sleep(200);
            try (Connection auditing = DriverManager.getConnection("jdbc:h2:mem:orchestrator-audit-test", "sa", "")) {
                audited = auditing.createStatement().executeQuery("SELECT * FROM audit_events WHERE userName = 'anna'"
                        + " AND action = 'APPROVED_PACKAGE' AND context = 'site'").next();
            }
        }
        assertTrue(audited);
    }

    @Test
    public void theOrchestratorRefusesRequestsItCannotServe() throws Exception {
        // An empty user name gives an empty username header, which the orchestrator refuses with
        // 400.
        mvc.perform(as("", "publishers", get(PORTAL + "/workpackages/active")))
                .andExpect(status().isBadRequest()).andExpect(xpath("/errorMessage/message").string("Username was not set"));
        // Group "readers" is refused with 403, where "publishers" passes.
        mvc.perform(as("nick", "readers", get(PORTAL + "/workpackages/active"))).andExpect(status().isForbidden());

        // publishing into the portal it comes from needs a mapping, which the preview chain has for "site" only
        mvc.perform(as("olga", "publishers", post("/hosts/portalserver/portals/other/workpackages/active/publishrequests")
                .content("<publishRequest><sourceItemReference><itemName>home</itemName><itemType>PAGE</itemType>"
                        + "<publishActionType>PUBLISH</publishActionType><repositoryReference>@portalRepository"
                        + "</repositoryReference></sourceItemReference></publishRequest>")))
                .andExpect(status().isCreated());
        String uuid = value(mvc.perform(as("olga", "publishers", get("/hosts/portalserver/portals/other/workpackages/active")))
                .andReturn(), "/workpackage/uuid");
        mvc.perform(as("olga", "publishers", put("/workpackages/start").content(
                "<workpackage><uuid>" + uuid + "</uuid><publishChainName>preview</publishChainName></workpackage>")))
                .andExpect(status().isForbidden()).andExpect(xpath("/errorMessage/type").string("ACTION_NOT_ALLOWED"));

        // A package that has been published cannot be started again: 409.
        addPage("rita", "jobs");
        String started = start("rita", "preview");
        awaitState(started, "PUBLISHED");
        mvc.perform(as("rita", "publishers", put("/workpackages/start").content(
                "<workpackage><uuid>" + started + "</uuid><publishChainName>preview</publishChainName></workpackage>")))
                .andExpect(status().isConflict());
    }

    /**
     * The body that approves an approval job, used for the requests and for the package.
     */
    private static String approved() {
        return "<approvalJob><approvalJobState>APPROVED</approvalJobState><description>fine</description></approvalJob>";
    }
}
