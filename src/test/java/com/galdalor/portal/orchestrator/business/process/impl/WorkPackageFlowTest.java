/*
 * Drives the orchestrator's request-publication and approval processes through the Spring test
 * context and checks the outcome through the business services and the portal server calls. Some
 * states are reached only during a publication run, so startPublishingJob and approveRequests
 * write them directly: each loads a work package by UUID inside a TransactionTemplate and changes
 * the loaded entity there. The PortalServerDao bean must be a PortalServerStandIn proxy, because
 * itemsOf reads the items each call was given back out of its handler. Those lists are never
 * cleared, so they grow across all tests that share the context.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.ResolvingStrategy;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.process.ApprovalBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.RequestPublicationBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.ApprovalJobBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.WorkPackageBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorNotAllowedException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.ApprovalJobState;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;
import com.galdalor.portal.orchestrator.domain.security.User;
import com.galdalor.portal.orchestrator.integration.backbase.PortalServerDao;
import com.galdalor.portal.orchestrator.integration.persistence.WorkPackageDao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The rules of work packages, publish requests and approval, through the orchestrator's own processes on H2. Every test
 * uses its own portal, so that each starts with its own work package.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:com/galdalor/portal/orchestrator/orchestrator-test-context.xml")
public class WorkPackageFlowTest {

    /**
     * The host of every process call; the second argument ("gather", "busy", "judge", "reject",
     * "approve") is what keeps the tests apart.
     */
    private static final String HOST = "portal";

    @Resource(name = "requestPublicationBusinessProcess")
    private RequestPublicationBusinessProcess requestPublication;

    @Autowired
    private ApprovalBusinessProcess approvalProcess;

    @Autowired
    private WorkPackageBusinessService workPackageService;

    @Autowired
    private ApprovalJobBusinessService approvalJobService;

    @Autowired
    private ConfigurationBusinessService configurationService;

    @Autowired
    private WorkPackageDao workPackageDao;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private PortalServerDao portalServer;

    /**
     * user() gives every user "approvers" as the approval group and "publishers" as the publish
     * group, so the role follows only from the groups passed: this one may publish but not
     * approve, the next one the reverse.
     */
    private final User publisher = user("pete", "publishers");
    private final User approver = user("anna", "approvers");

    @Test
    public void requestsGatherInTheCreatingWorkPackageUntilTheLastIsDeleted() throws Exception {
        // Both requests use the same host and portal name while the work package is still being
        // created, so the second joins the first's work package, as the next assertions check.
        PublishRequest first = requestPublication.addPublishRequest(HOST, "gather", request("home"), publisher);
        PublishRequest second = requestPublication.addPublishRequest(HOST, "gather", request("about"), publisher);
        String uuid = first.getWorkPackage().getUuid();
        assertEquals(uuid, second.getWorkPackage().getUuid());
        assertEquals(2, workPackageService.getByUUID(uuid).getPublishRequests().size());
        // The proxy's publication set of a page is the page itself, so locking records exactly
        // "home" and "about"; containsAll rather than equality because the recorded list also
        // holds items from other tests.
        assertTrue(PortalServerStandIn.itemsOf(portalServer, "lockItems").containsAll(Arrays.asList("home", "about")));

        // Deleting one of two requests unlocks that request's items and keeps the work package
        // with the other one.
        requestPublication.deletePublishRequest(first.getUuid(), publisher);
        assertEquals(1, workPackageService.getByUUID(uuid).getPublishRequests().size());
        assertTrue(PortalServerStandIn.itemsOf(portalServer, "unlockItems").contains("home"));

        // Deleting the last request removes the work package itself, so the lookup below must
        // throw ItemNotFoundException.
        requestPublication.deletePublishRequest(second.getUuid(), publisher);
        try {
            workPackageService.getByUUID(uuid);
            fail("the emptied work package is deleted");
        } catch (ItemNotFoundException expected) {
            // the work package went with its last request
        }
    }

    @Test
    public void aWorkPackageThatIsPublishingTakesNoRequestsAndGivesNoneUp() throws Exception {
        PublishRequest request = requestPublication.addPublishRequest(HOST, "busy", request("home"), publisher);
        // A PUBLISHING job without approval puts the work package in a state where it may neither
        // take nor give up requests.
        startPublishingJob(request.getWorkPackage().getUuid(), PublishingJobStatus.PUBLISHING, false);

        try {
            requestPublication.addPublishRequest(HOST, "busy", request("about"), publisher);
            fail("a publishing work package takes no requests");
        } catch (InvalidWorkPackageActionException expected) {
            // The refusal must name PUBLISHING_TO_FIRST_LEVEL as the state the work package is in.
            assertTrue(expected.getMessage().contains("PUBLISHING_TO_FIRST_LEVEL"));
        }
        try {
            requestPublication.deletePublishRequest(request.getUuid(), publisher);
            fail("a publishing work package keeps its requests");
        } catch (InvalidWorkPackageActionException expected) {
            // The refused delete leaves the single request in place.
            assertEquals(1, workPackageService.getByUUID(request.getWorkPackage().getUuid()).getPublishRequests().size());
        }
    }

    @Test
    public void onlyAnotherApproverJudgesAWorkPackageAndOnlyOnceItIsStaged() throws Exception {
        // A user in both groups can make the request and could approve it, so only the rule
        // against judging one's own work package can stop the approval further down.
        User publishingApprover = user("paul", "publishers", "approvers");
        PublishRequest request = requestPublication.addPublishRequest(HOST, "judge", request("home"), publishingApprover);
        // The approval job exists from the first request on, before any publishing job.
        String approvalJob = approvalJobOf(request.getWorkPackage().getUuid());

        try {
            // With no publishing job the work package is still CREATING, so even a different
            // approver's rejection is refused.
            approvalProcess.updateApprovalJobStatus(approvalJob, decision(ApprovalJobState.REJECTED), approver);
            fail("a work package that is still being made can't be judged");
        } catch (InvalidWorkPackageActionException expected) {
            // still CREATING
        }
        // A publishing job in state CREATED moves the work package past CREATING, so from here on
        // only the approver rule applies.
        startPublishingJob(request.getWorkPackage().getUuid(), PublishingJobStatus.CREATED, false);
        try {
            approvalProcess.updateApprovalJobStatus(approvalJob, decision(ApprovalJobState.APPROVED), publishingApprover);
            fail("nobody approves his own work package");
        } catch (OrchestratorNotAllowedException expected) {
            // The refused approval leaves the approval job in CREATED.
            assertEquals(ApprovalJobState.CREATED, approvalJobService.get(approvalJob).getApprovalJobState());
        }
    }

    @Test
    public void rejectionEndsTheWorkPackageAndRejectsItsItemsOnThePortal() throws Exception {
        PublishRequest request = requestPublication.addPublishRequest(HOST, "reject", request("home"), publisher);
        String uuid = request.getWorkPackage().getUuid();
        // Only once the publishing job exists does the work package count as in progress for this
        // portal.
        startPublishingJob(uuid, PublishingJobStatus.CREATED, false);
        assertEquals(1, workPackageService.getInProgress(HOST, "reject").size());

        approvalProcess.updateApprovalJobStatus(approvalJobOf(uuid), decision(ApprovalJobState.REJECTED), approver);

        // Rejection ends the work package, so it drops out of the in-progress list, and its page
        // is recorded as a rejectItems call.
        assertTrue(workPackageService.getInProgress(HOST, "reject").isEmpty());
        assertTrue(PortalServerStandIn.itemsOf(portalServer, "rejectItems").contains("home"));
    }

    @Test
    public void approvalWaitsForTheApprovalOfEveryRequestWhereTheTargetAsksForIt() throws Exception {
        PublishRequest request = requestPublication.addPublishRequest(HOST, "approve", request("home"), publisher);
        String uuid = request.getWorkPackage().getUuid();
        // requiresApproval true: the target asks that each request be approved before the work
        // package can be.
        startPublishingJob(uuid, PublishingJobStatus.CREATED, true);
        String approvalJob = approvalJobOf(uuid);

        try {
            // No request has an approval yet, so the approver's decision is refused and the job
            // stays CREATED.
            approvalProcess.updateApprovalJobStatus(approvalJob, decision(ApprovalJobState.APPROVED), approver);
            fail("the request is not approved yet");
        } catch (InvalidWorkPackageActionException expected) {
            assertEquals(ApprovalJobState.CREATED, approvalJobService.get(approvalJob).getApprovalJobState());
        }

        // After each request gets an APPROVED approval job, the same decision by the same approver
        // succeeds.
        approveRequests(uuid);
        approvalProcess.updateApprovalJobStatus(approvalJob, decision(ApprovalJobState.APPROVED), approver);
        ApprovalJob approved = approvalJobService.get(approvalJob);
        assertEquals(ApprovalJobState.APPROVED, approved.getApprovalJobState());
        // The recorded approver is the user who decided, not the publisher who made the request.
        assertEquals("anna", approved.getApproverUserId());
    }

    /**
     * Gives the work package the publishing job that the start of its publication makes for this orchestrator.
     */
    private void startPublishingJob(final String uuid, final PublishingJobStatus status, final boolean requiresApproval) {
        // The job is built for the orchestrator configured as "editorial" and added to the entity
        // loaded inside the transaction; the test relies on that change being saved when the
        // transaction ends.
        inTransaction(new Work() {
            @Override
            public void run(WorkPackage workPackage) throws Exception {
                PublishingJob job = new PublishingJob(configurationService.getOrchestrator("editorial"), workPackage,
                        requiresApproval, false, null);
                job.setPublishingJobStatus(status);
                workPackage.getPublishingJobs().add(job);
            }
        }, uuid);
    }

    /**
     * Records the approval of each request by this orchestrator, as the approval of the requests on the target does.
     */
    private void approveRequests(final String uuid) {
        inTransaction(new Work() {
            @Override
            public void run(WorkPackage workPackage) throws Exception {
                // Each request gets its own approval job, marked APPROVED and aimed at the
                // editorial orchestrator.
                for (PublishRequest publishRequest : workPackage.getPublishRequests()) {
                    ApprovalJob requestApproval = new ApprovalJob(publishRequest, "request");
                    requestApproval.setTargetOrchestrator(configurationService.getOrchestrator("editorial"));
                    requestApproval.setApprovalJobState(ApprovalJobState.APPROVED);
                }
            }
        }, uuid);
    }

    /**
     * Takes the first approval job of the work package; an unknown UUID surfaces as
     * ItemNotFoundException from getByUUID.
     */
    private String approvalJobOf(String uuid) throws ItemNotFoundException {
        return workPackageService.getByUUID(uuid).getApprovalJobs().iterator().next().getUuid();
    }

    /**
     * Lets the bodies run inside inTransaction throw checked exceptions.
     */
    private interface Work {
        void run(WorkPackage workPackage) throws Exception;
    }

    private void inTransaction(final Work work, final String uuid) {
        // A checked exception is wrapped in the unchecked IllegalStateException, which makes
        // TransactionTemplate roll back and fails the test with the cause attached.
        new TransactionTemplate(transactionManager).execute(status -> {
            try {
                work.run(workPackageDao.getByUUID(uuid));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
    }

    /**
     * The decision is a bare ApprovalJob that carries only the wanted state, the form
     * updateApprovalJobStatus takes it in.
     */
    private static ApprovalJob decision(ApprovalJobState state) {
        ApprovalJob decision = new ApprovalJob();
        decision.setApprovalJobState(state);
        return decision;
    }

    /**
     * A PUBLISH request for a page of context "site", resolved with its linked items; the page
     * name is what the proxy echoes back as item name.
     */
    private static PublishRequest request(String pageName) {
        PublishRequest publishRequest = new PublishRequest();
        publishRequest.setSourceItemReference(new SourceItemRef("site", "@portalRepository", pageName, "PAGE", false,
                PublishActionType.PUBLISH, null, ResolvingStrategy.WITH_LINKED_ITEMS));
        return publishRequest;
    }

    /**
     * The groups given become the user's own groups; the approval and publish group lists are the
     * same for every user built here.
     */
    private static User user(String name, String... groups) {
        Configuration configuration = new Configuration();
        configuration.getApprovalGroups().add("approvers");
        configuration.getPublishGroups().add("publishers");
        return new User(name, Arrays.asList(groups), Collections.<String>emptyList(),
                configuration.getApprovalGroups(), configuration.getPublishGroups());
    }

    /**
     * Stands in for the portal server: the publication set of an item is the item itself, and the names of the items
     * that are locked, unlocked and rejected are recorded under the name of the call.
     */
    public static final class PortalServerStandIn implements InvocationHandler {

        /**
         * Maps a call name to the item names it was given, in call order; entries are only ever
         * appended.
         */
        private final Map<String, List<String>> calls = new HashMap<>();

        /**
         * Each proxy gets a new handler and so its own record of calls.
         */
        public static PortalServerDao create() {
            return (PortalServerDao) Proxy.newProxyInstance(PortalServerDao.class.getClassLoader(),
                    new Class<?>[] {PortalServerDao.class}, new PortalServerStandIn());
        }

        /**
         * A call that never happened gives an empty list rather than null.
         */
        static List<String> itemsOf(PortalServerDao portalServer, String call) {
            List<String> items = ((PortalServerStandIn) Proxy.getInvocationHandler(portalServer)).calls.get(call);
            return items == null ? Collections.<String>emptyList() : items;
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            // equals, hashCode and toString go to the handler itself, so the proxy still behaves
            // as an ordinary object.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            switch (method.getName()) {
                // The second argument is the source item; the set holds one ItemRef with its
                // context, name, type and action, so page "home" yields the set {home}.
                case "getPublicationSet":
                    SourceItemRef source = (SourceItemRef) args[1];
                    PublicationSet publicationSet = new PublicationSet();
                    publicationSet.getItemRefs().add(new ItemRef(source.getContextItemName(), source.getItemName(),
                            source.getItemType(), false, source.getPublishActionType()));
                    return publicationSet;
                case "determinePublishOrder":
                    // The publish order is the order given.
                    return args[1];
                case "lockItems":
                case "unlockItems":
                case "rejectItems":
                    // Each item name of the ItemRefs in the second argument is appended under the
                    // method name, for example "home" under "lockItems".
                    List<String> items = calls.computeIfAbsent(method.getName(), name -> new ArrayList<>());
                    for (ItemRef itemRef : (ItemRefs) args[1]) {
                        items.add(itemRef.getItemName());
                    }
                    return null;
                default:
                    // Any other call fails the test at once instead of quietly returning null.
                    throw new UnsupportedOperationException(method.getName());
            }
        }
    }
}
