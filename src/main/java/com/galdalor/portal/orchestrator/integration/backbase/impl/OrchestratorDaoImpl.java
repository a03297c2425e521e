/*
 * Sends requests over HTTP to a remote orchestrator host, using a RestTemplate that RestUtils
 * builds from the Host on every call. Each method builds its address by appending a relative path
 * straight onto the host URL. Each then posts, gets or puts, and turns any RestClientException
 * into an OrchestratorCommunicationException after logging it. The status and log queries send
 * stripped copies of their inputs that carry only uuids. The only state the methods share is the
 * static logger, and the cancel call adds a header interceptor to its own template.
 */
package com.galdalor.portal.orchestrator.integration.backbase.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.LogLevel;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJobs;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;
import com.galdalor.portal.orchestrator.domain.WorkPackageLog;
import com.galdalor.portal.orchestrator.domain.WorkPackages;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;
import com.galdalor.portal.orchestrator.integration.backbase.OrchestratorDao;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.util.RestUtils;

import java.io.IOException;
import java.util.Collection;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Repository;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Repository("orchestratorDao")
public class OrchestratorDaoImpl implements OrchestratorDao {

    /**
     * One logger for all instances, created through the portal's own LoggerFactory rather than
     * directly through a logging library.
     */
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(OrchestratorDaoImpl.class);

    @Override
    public void publish(Host pOrchestratorHost, WorkPackageBundle workPackageBundle) throws OrchestratorCommunicationException {
        // Reads the work package's uuid before anything else, so the bundle must already hold a
        // work package or this line fails.
        LOGGER.trace("publish({},{})", pOrchestratorHost.getName(), workPackageBundle.getWorkPackage().getUuid());
        RestTemplate rest = RestUtils.createRestAuthenticationTemplate(pOrchestratorHost);

        // No separator is inserted, so a host URL ending in "orch/" gives "orch/publish", while
        // one ending in "orch" gives "orchpublish".
        String requestAddress = pOrchestratorHost.getUrl() + "publish";

        // A multi-value map whose values include a resource makes RestTemplate's form converter
        // encode the body as multipart/form-data instead of a URL-encoded form.
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();

        // The file at the stored location is only read when the request body is written, so it
        // must still exist when postForObject runs.
        FileSystemResource resource = new FileSystemResource(workPackageBundle.getStoredLocation());
        parts.add("file", resource);

        try {
            // The response type is Void, so any body the orchestrator returns is discarded and
            // success just means no exception was thrown.
            rest.postForObject(requestAddress, parts, Void.class);
        } catch (RestClientException rce) {
            LOGGER.error(LogEvents.ERROR.PUBLISH_TO_ORCHESTRATOR_ERROR, pOrchestratorHost.getName(), rce.getMessage());
            // Records the failure on the work package itself before throwing, so the error shows
            // up in that package's log even when the caller only catches the exception.
            workPackageBundle.getWorkPackage().addLog(
                    new WorkPackageLog(
                            LogLevel.ERROR,
                            "ERROR",
                            workPackageBundle.getWorkPackage().getPortalName(),
                            pOrchestratorHost.getName(),
                            String.format("Error connecting to %s", pOrchestratorHost.getName())));
            throw new OrchestratorCommunicationException(String.format("Error connecting to %s", pOrchestratorHost.getName()), rce);
        }
    }

    @Override
    public PublishRequestPublishingJobs getRequestJobPublishStates(Host orchestratorHost, Collection<PublishRequestPublishingJob> publishingJobs)
            throws OrchestratorCommunicationException {

        // Builds a new list of empty jobs that carry only each uuid, so the request body holds
        // identifiers and none of the local job state.
        PublishRequestPublishingJobs transferList = new PublishRequestPublishingJobs();

        for (PublishRequestPublishingJob publishingJob : publishingJobs) {
            PublishRequestPublishingJob transferJob = new PublishRequestPublishingJob();
            transferJob.setUuid(publishingJob.getUuid());
            transferList.add(transferJob);
        }

        // Built after the copy loop, so an empty input collection still sends a request with an
        // empty list.
        RestTemplate rest = RestUtils.createRestAuthenticationTemplate(orchestratorHost);

        String requestAddress = orchestratorHost.getUrl() + "publishrequestpublishingjobs/states.xml";
        try {
            // The orchestrator's reply is deserialized into a fresh list that is not merged back
            // into the input jobs; with an empty body RestTemplate returns null, and that null is
            // passed on unchanged.
            return rest.postForObject(requestAddress, transferList, PublishRequestPublishingJobs.class);
        } catch (RestClientException rce) {
            LOGGER.error(LogEvents.ERROR.GET_REQUEST_PUBLISH_STATES_COM_ERROR, orchestratorHost.getName(), rce.getMessage());
            throw new OrchestratorCommunicationException("Error communicating with " + orchestratorHost.getName(), rce);
        }

    }

    /**
     * Asks the orchestrator for the publish results of the given work packages by sending a POST request
     * containing only their uuids to its workpackages/publishresults.xml service.
     *
     * @param pOrchestratorHost the orchestrator to ask
     * @param pWorkPackages work packages for which the logs are required
     * @return the work packages returned by the orchestrator
     * @throws OrchestratorCommunicationException if communication problem occurs.
     */
    @Override
    public WorkPackages getWorkPackageLogs(Host pOrchestratorHost, WorkPackages pWorkPackages) throws OrchestratorCommunicationException {
        RestTemplate rest = RestUtils.createRestAuthenticationTemplate(pOrchestratorHost);

        String requestAddress = pOrchestratorHost.getUrl() + "workpackages/publishresults.xml";

        WorkPackages transferWorkPackages = new WorkPackages();

        for (WorkPackage workPackage : pWorkPackages) {
            WorkPackage transferWorkPackage = new WorkPackage();
            transferWorkPackage.setUuid(workPackage.getUuid());
            transferWorkPackages.add(transferWorkPackage);
        }

        // HttpStatusCodeException is a subclass of RestClientException, so it must be caught first
        // to log the status code separately from plain I/O or conversion failures.
        try {

            // As with the job states, only uuids are sent, and the result is a separate collection
            // that the caller must match to its own packages by uuid.
            WorkPackages workPackages = rest.postForObject(requestAddress, transferWorkPackages, WorkPackages.class);

            return workPackages;
        } catch (HttpStatusCodeException hsce) {
            LOGGER.error(LogEvents.ERROR.GETTING_PUBLISH_RESULTS_STATUS_ERROR, pOrchestratorHost.getName(), hsce.getMessage(), hsce.getStatusCode());
            throw new OrchestratorCommunicationException("Error code: " + hsce.getStatusCode() + " while communicating with the Orchestrator" + pOrchestratorHost.getName(), hsce);
        } catch (RestClientException rce) {
            LOGGER.error(LogEvents.ERROR.GETTING_PUBLISH_RESULTS_ERROR, pOrchestratorHost.getName(), rce.getMessage());
            throw new OrchestratorCommunicationException("Error getting publish results from Orchestrator: " + pOrchestratorHost.getName(), rce);
        }

    }

    @Override
    public void cancelApprovalJob(Host pTargetOrchestrator, ApprovalJob pAppprovalJob)
            throws OrchestratorCommunicationException {
        LOGGER.debug("cancelApprovalJob({},{}", pTargetOrchestrator.getName(), pAppprovalJob.getUuid());
        RestTemplate rest = RestUtils.createRestAuthenticationTemplate(pTargetOrchestrator);

        // The interceptor is added to this template only after it is created, so every request it
        // sends carries the fixed username and groups headers, and the other methods send no such
        // headers.
        ClientHttpRequestInterceptor interceptor = new UserHeaderInterceptor();
        rest.getInterceptors().add(interceptor);

        // The job uuid is placed directly into the path as the second-to-last segment, ahead of
        // the cancel action.
        String requestAddress = pTargetOrchestrator.getUrl() + "approvaljobs/" + pAppprovalJob.getUuid() + "/cancel";
        LOGGER.debug("Sending request to '{}'", requestAddress);
        try {
            // A PUT with no body, where the path alone names the action.
            rest.put(requestAddress, null);
        } catch (HttpClientErrorException hcee) {
            // HttpClientErrorException covers only 4xx responses, so 5xx server errors skip this
            // branch and fall through to the RestClientException handler below.
            if (hcee.getStatusCode() != HttpStatus.NOT_FOUND) {
                // we can ignore NOT_FOUND statuscodes when canceling jobs
                // that haven't been send to live yet.
                LOGGER.error(LogEvents.ERROR.CANCEL_APPROVAL_JOB_CLIENT_ERROR,
                        pAppprovalJob.getUuid(), pTargetOrchestrator.getName(), hcee.getMessage());
                throw new OrchestratorCommunicationException(
                        "Error canceling publishing job " + pAppprovalJob.getUuid()
                                + " on orchestrator " + pTargetOrchestrator.getName(),
                        hcee);
            } else {
                // The missing job is treated as already cancelled, so the method returns normally
                // and the caller gets no sign that nothing was cancelled.
                LOGGER.info("Could not cancel approvaljob on live. Reason: it was not there yet.");
            }
        } catch (RestClientException rce) {
            // Catches connection failures, 5xx responses and any other RestClient problem, using
            // the same message text as the client-error branch.
            LOGGER.error(LogEvents.ERROR.CANCEL_APPROVAL_JOB_COM_ERROR, pAppprovalJob.getUuid(), pTargetOrchestrator.getName(), rce.getMessage());
            throw new OrchestratorCommunicationException(
                    "Error canceling publishing job " + pAppprovalJob.getUuid()
                            + " on orchestrator " + pTargetOrchestrator.getName(),
                    rce);
        }
    }
    /*
     * This method retrieves the remote configuration from an external orchestrator
     * from the target URL
     *
     * @param pTargetOrchestrator the target orchestrator
     * @return Configuration
     */
    @Override
    public Configuration getExternalConfiguration(Host pTargetOrchestrator)
            throws OrchestratorCommunicationException {

        // Unlike the other calls, this is a plain GET with no request body.
        RestTemplate rest = RestUtils.createRestAuthenticationTemplate(pTargetOrchestrator);

        String requestAddress = pTargetOrchestrator.getUrl() + "configuration.xml";

        LOGGER.debug("getting configuration from external orchestrator at: {}", requestAddress);
        try {
            Configuration configuration = rest.getForObject(requestAddress, Configuration.class);
            // RestTemplate returns null when the response has no body, so that case is turned into
            // an explicit failure instead of handing null to the caller.
            if (configuration == null) {
                LOGGER.error(LogEvents.ERROR.GETTING_EXTERNAL_CONFIGURATION_ERROR, requestAddress);
                throw new OrchestratorCommunicationException(
                        "Could not get the configuration from the target orchestrator "
                                + "at: " + requestAddress + " response body was empty");
            }
            return configuration;
        } catch (HttpStatusCodeException hsce) {
            // Handled before the general RestClientException branch because it is the more
            // specific subclass, which lets the status code go into both the log and the message.
            LOGGER.error(LogEvents.ERROR.GETTING_REMOTE_CONFIGURATION_STATUS_ERROR, pTargetOrchestrator.getName(), hsce.getMessage(), hsce.getStatusCode());
            throw new OrchestratorCommunicationException("Error code: " + hsce.getStatusCode() + " "
                    + "while communicating with the orchestrator: " + pTargetOrchestrator.getName(), hsce);
        } catch (RestClientException rce) {
            LOGGER.error(LogEvents.ERROR.GETTING_REMOTE_CONFIGURATION_ERROR, pTargetOrchestrator.getName(), rce.getMessage());
            throw new OrchestratorCommunicationException(
                    "Error communicating with the orchestrator " + pTargetOrchestrator.getName(), rce);
        }
    }

    /**
     * Stateless and static, so one instance could serve any number of templates; here a new one is
     * made on every cancel call.
     */
    private static final class UserHeaderInterceptor implements ClientHttpRequestInterceptor {
        @Override
        public ClientHttpResponse intercept(
                HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
                throws IOException {
            // add appends values, so a header already on the request keeps its old value and gains
            // a second one instead of being replaced.
            request.getHeaders().add("username", "orchestrator");
            request.getHeaders().add("groups", "orchestrator");
            // Passes the request with its added headers on to the next interceptor or the actual
            // HTTP call, and returns that response unchanged.
            return execution.execute(request, body);
        }
    }

}
