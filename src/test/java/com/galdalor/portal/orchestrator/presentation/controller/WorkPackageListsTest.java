/*
 * Reads the lists, statuses, metadata and overview that the portal's publishing screens use, after
 * a first package has been published along the preview chain and a second one opened. Then a
 * published package is remarked. Each test publishes its own package and names it by its uuid in
 * XPath predicates, so packages left by other tests do not change the result.
 */
package com.galdalor.portal.orchestrator.presentation.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import org.junit.Test;

/**
 * What the portal's publishing screens read of the work packages of a portal: lists, statuses, metadata and
 * overviews; and a published work package marked again for publication.
 */
public class WorkPackageListsTest extends OrchestratorWebTest {

    @Test
    public void thePublishedAndTheActiveWorkPackageOfAPortalAreListedWithTheirStates() throws Exception {
        // One package is published with "team", and then "blog" opens a new active package for
        // lisa.
        addPage("lisa", "team");
        String published = start("lisa", "preview");
        awaitState(published, "PUBLISHED");
        addPage("lisa", "blog");

        // /all lists both packages: the published one, and the active one in state CREATING.
        mvc.perform(as("lisa", "publishers", get(PORTAL + "/workpackages/all")))
                .andExpect(xpath("//workpackage[uuid='" + published + "']/workPackageState").string("PUBLISHED"))
                .andExpect(xpath("//workpackage[publishRequests/publishRequest/sourceItemReference/itemName='blog']"
                        + "/workPackageState").string("CREATING"));
        // The list is filtered to PUBLISHED, and each result names the portal it went to,
        // site-preview for the preview chain.
        mvc.perform(as("lisa", "publishers", post(PORTAL + "/workpackages/list").content("<workPackageListRequest>"
                + "<workpackageStates><workpackageState>PUBLISHED</workpackageState></workpackageStates></workPackageListRequest>")))
                .andExpect(xpath("//workpackagelistresult[workPackageUuid='" + published + "']/publishTargetPortal")
                        .string("site-preview"));
        // The path segment is parsed as a long, and with 0 the published package is among the
        // answers.
        mvc.perform(as("lisa", "publishers", get(PORTAL + "/workpackages/statuses/0")))
                .andExpect(xpath("//workpackagestatus[workPackageUuid='" + published + "']/workPackageState").string("PUBLISHED"));
        mvc.perform(as("lisa", "publishers", get(PORTAL + "/workpackages/metadata")))
                .andExpect(xpath("//publisherusername[.='lisa']").exists());
        // The XPath comparison is read as a boolean, so any history count above zero passes.
        mvc.perform(as("lisa", "publishers", post(PORTAL + "/workpackages/publishing-overview").content("<workPackageListRequest/>")))
                .andExpect(xpath("/publishingverview/publishingHistoryCount > 0").booleanValue(true));

        // a mistake the code checks for: a time that is no number
        mvc.perform(as("lisa", "publishers", get(PORTAL + "/workpackages/statuses/yesterday")))
                .andExpect(status().isBadRequest())
                .andExpect(xpath("/errorMessage/message").string("Could not parse [yesterday] as a long."));
    }

    @Test
    public void aRemarkedWorkPackageBringsItsItemsIntoTheActiveWorkPackageAgain() throws Exception {
        addPage("mark", "faq");
        String published = start("mark", "preview");
        awaitState(published, "PUBLISHED");
        addPage("mark", "terms");

        // Remarking puts "faq" back into mark's active package beside "terms", which gives two
        // requests in state CREATING.
        mvc.perform(as("mark", "publishers", post(PORTAL + "/workpackages/remark")
                .content("<workpackage><uuid>" + published + "</uuid></workpackage>")))
                .andExpect(status().isOk())
                .andExpect(xpath("/workpackage/workPackageState").string("CREATING"))
                .andExpect(xpath("count(/workpackage/publishRequests/publishRequest)").number(2.0))
                .andExpect(xpath("/workpackage/publishRequests/publishRequest/sourceItemReference[itemName='faq']").exists());
    }
}
