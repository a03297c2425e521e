/*
 * Exposes work packages per host and portal over HTTP: the active package, single packages by
 * uuid, full and paged lists, status polling since an update time, start of remote publication,
 * remarks, and overviews for approval and publishing. Most reads go to the work package service,
 * starting goes to the remote publish process, and remarking goes to the work package process.
 * Most handlers that return whole work packages pass each one through LogLevelUtil.filterLogLevels
 * with the optional logLevel parameter before replying. Handlers that act for a caller build a
 * user from the current servlet request via userUtils.
 */
package com.galdalor.portal.orchestrator.presentation.controller;

import com.galdalor.portal.orchestrator.business.process.RemotePublishBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.WorkPackageBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.publishing.WorkPackageBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.util.LogLevelUtil;
import com.galdalor.portal.orchestrator.commons.exception.DataException;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.ApprovalJobState;
import com.galdalor.portal.orchestrator.domain.PublishingOverview;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageListRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackageListResults;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.WorkPackageStatuses;
import com.galdalor.portal.orchestrator.domain.WorkPackages;
import com.galdalor.portal.orchestrator.domain.WorkPackagesMetadata;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResultItemLogLevel;
import com.galdalor.portal.orchestrator.domain.search.Filter;
import com.galdalor.portal.orchestrator.domain.security.User;
import com.galdalor.portal.orchestrator.integration.persistence.impl.ResultsPagerFactory;
import com.galdalor.portal.orchestrator.presentation.security.UserUtils;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller("workPackageController")
public class WorkPackageController extends BaseController {

    /**
     * Used only by startWorkPackage, to launch publication of the posted work package.
     */
    private final RemotePublishBusinessProcess remotePublishBusinessProcess;

    private final WorkPackageBusinessService workPackageService;

    /**
     * Used only by remark.
     */
    private final WorkPackageBusinessProcess workPackageProcess;

    /**
     * Spring resolves this injected request to the one currently being handled, so
     * userUtils.createFromRequest sees the caller of the current call.
     */
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private final UserUtils userUtils;

    @Autowired
    public WorkPackageController(final WorkPackageBusinessService pWorkPackageService,
                                 final RemotePublishBusinessProcess pRemotePublishBusinessProcess,
                                 final WorkPackageBusinessProcess pWorkPackageProcess,
                                 final UserUtils pUserUtils) {
        workPackageService = pWorkPackageService;
        remotePublishBusinessProcess = pRemotePublishBusinessProcess;
        workPackageProcess = pWorkPackageProcess;
        userUtils = pUserUtils;
    }

    /**
     * Takes two optional query parameters. logLevel is null when absent and is passed to the
     * filter as is. validate binds to a primitive boolean, which Spring sets to false when the
     * parameter is missing, so validation runs only on validate=true.
     */
    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/active", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public WorkPackage getActive(@PathVariable("hostName") final String pHostName,
                                 @PathVariable("portalName") final String pPortalName,
                                 @RequestParam(value = "logLevel", required = false) final PublishResultItemLogLevel
                                         logLevel,
                                 @RequestParam(value = "validate", required = false) final boolean validateDependencies)
            throws ItemNotFoundException, PortalServerCommunicationException {
        // The active package is looked up with the user from the current request as well as host
        // and portal.
        WorkPackage workPackage = workPackageService.getActive(pHostName, pPortalName,
                userUtils.createFromRequest(request));

        if (validateDependencies) {
            workPackageService.validateDependencies(workPackage);
        }

        // Guarding null means that when the service finds no active package, the handler replies
        // with no body instead of filtering log levels on nothing.
        if (workPackage != null) {
            LogLevelUtil.filterLogLevels(workPackage, logLevel);
        }
        return workPackage;

    }

    @RequestMapping(value = "/workpackages/{uuid}", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public WorkPackage getWorkPackage(@PathVariable("uuid") final String pUuid,
                                      @RequestParam(value = "logLevel", required = false) final PublishResultItemLogLevel
                                              logLevel,
                                      @RequestParam(value = "validate", required = false) final boolean validateDependencies)
            throws ItemNotFoundException, PortalServerCommunicationException {
        // The lookup is by uuid alone, with no user. Validation and log-level filtering follow as
        // in getActive.
        WorkPackage workPackage = workPackageService.getByUUID(pUuid);

        if (validateDependencies) {
            workPackageService.validateDependencies(workPackage);
        }
        LogLevelUtil.filterLogLevels(workPackage, logLevel);
        return workPackage;
    }


    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/all", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public WorkPackages getWorkPackages(@PathVariable("hostName") final String pHostName,
                                        @PathVariable("portalName") final String pPortalName,
                                        @RequestParam(value = "logLevel", required = false) final
                                        PublishResultItemLogLevel logLevel)
            throws ItemNotFoundException {

        // Returns every package of the host and portal, unpaged. Each one is filtered in place, so
        // the same collection is returned after the loop.
        WorkPackages workPackages = workPackageService.getWorkPackagesByHostNamePortalName(pHostName, pPortalName);
        for (WorkPackage workPackage : workPackages) {
            LogLevelUtil.filterLogLevels(workPackage, logLevel);
        }
        return workPackages;
    }

    /**
     * Search the work packages on the specified filters in the request
     *
     * @param pHostName              name of the host
     * @param pPortalName            name of the portal
     * @param pWorkPackageListRequest contains search filters and paging details
     * @return the filtered work packages
     */
    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/list", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public WorkPackageListResults getWorkPackages(@PathVariable("hostName") final String pHostName,
                                                  @PathVariable("portalName") final String pPortalName,
                                                  @RequestBody final WorkPackageListRequest pWorkPackageListRequest) {
        // One of three service queries is chosen from the request. A non-empty approval state list
        // wins; otherwise a non-empty work package state list is used; otherwise no state filter
        // applies. Example: approvalJobStates [A] with workPackageStates [B] queries by A only and
        // ignores B, while both null or both empty take the last branch. Filters and pager go to
        // every branch unchanged.
        final Collection<ApprovalJobState> approvalStates = pWorkPackageListRequest.getApprovalJobStates();
        final Collection<WorkPackageState> workPackageStates = pWorkPackageListRequest.getWorkPackageStates();
        final Collection<Filter> workPackageListRequestFilters = pWorkPackageListRequest.getFilters();
        // The pager is built from both the plain paging and the context paging of the request, and
        // whichever branch runs receives it.
        final ResultsPagerFactory.ResultsPager resultsPager = ResultsPagerFactory.create(
                pWorkPackageListRequest.getPaging(),
                pWorkPackageListRequest.getContextPaging());
        if (approvalStates != null && approvalStates.size() > 0) {
            return workPackageService.getWorkPackageListByHostNamePortalNameHavingApprovalStates(
                    pHostName, pPortalName, approvalStates, workPackageListRequestFilters, resultsPager);
        } else if (workPackageStates != null && workPackageStates.size() > 0) {
            return workPackageService.getWorkPackageListByHostNamePortalNameHavingStates(
                    pHostName, pPortalName, workPackageStates, workPackageListRequestFilters, resultsPager);
        } else {
            return workPackageService.getWorkPackageListByHostNamePortalName(
                    pHostName, pPortalName, workPackageListRequestFilters, resultsPager);
        }
    }

    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/list/{updateTime}", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public WorkPackageListResults getWorkPackageStatusesAsWorkPackageListResult(
            @PathVariable("hostName") final String pHostName,
            @PathVariable("portalName") final String pPortalName,
            @PathVariable("updateTime") final String pUpdateTime
    ) {
        // The update time stays raw path text. The service gets it unparsed, together with the
        // user from the current request, and returns list results rather than statuses.
        return workPackageService.getWorkPackageListResultsByHostNamePortalNameFromUpdateTime(
                pHostName,
                pPortalName,
                userUtils.createFromRequest(request),
                pUpdateTime);
    }

    /**
     * The all flag defaults to false when absent, so the service never gets null for it then. The
     * update time is again passed on as raw text.
     */
    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/statuses/{updateTime}", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public WorkPackageStatuses getWorkPackageStatuses(@PathVariable("hostName") final String pHostName,
                                                      @PathVariable("portalName") final String pPortalName,
                                                      @PathVariable("updateTime") final String pUpdateTime,
                                                      @RequestParam(value = "all", required = false, defaultValue = "false") final Boolean pAllWorkPackages) {
        return workPackageService.getWorkPackageStatusesByHostNamePortalNameFromUpdateTime(
                pHostName,
                pPortalName,
                userUtils.createFromRequest(request),
                pUpdateTime,
                pAllWorkPackages);
    }

    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/statuses", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public WorkPackageStatuses getBusyStatuses(@PathVariable("hostName") final String pHostName,
                                               @PathVariable("portalName") final String pPortalName) {
        // Unlike the update-time variant, this takes no time or flag: the service gets only host,
        // portal and the calling user.
        return workPackageService.getBusyStatuses(pHostName, pPortalName, userUtils.createFromRequest(request));
    }

    @RequestMapping(value = "/workpackages", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public WorkPackages getWorkPackages(@RequestParam(value = "logLevel", required = false) final
                                        PublishResultItemLogLevel logLevel) {
        // Lists every work package regardless of host, portal or paging, filtering each package's
        // log levels in place before returning the same collection.
        WorkPackages workPackages = workPackageService.getAll();
        for (WorkPackage workPackage : workPackages) {
            LogLevelUtil.filterLogLevels(workPackage, logLevel);
        }
        return workPackages;
    }

    @RequestMapping(value = "/workpackages/start", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void startWorkPackage(@RequestBody final WorkPackage pWorkPackage) throws OrchestratorCommunicationException,
            InvalidWorkPackageActionException, IOException, PortalServerCommunicationException, ItemNotFoundException {
        // Replies 204 with no body. The posted package and the calling user go to the remote
        // publish process, and any of the five declared exceptions propagates out of the handler.
        remotePublishBusinessProcess.startPublicationOfWorkPackage(pWorkPackage, userUtils.createFromRequest(request));
    }

    @RequestMapping(value = "/workpackages/publishresults", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public WorkPackages getWorkPackageResults(@RequestBody final WorkPackages pWorkPackages) {
        // Returns the service result as is. Unlike the other handlers returning work packages, no
        // user is read and no log-level filtering is applied.
        return workPackageService.getWorkPackageResults(pWorkPackages);
    }

    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/remark", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public WorkPackage remark(@PathVariable("hostName") final String pHostName,
                              @PathVariable("portalName") final String pPortalName,
                              @RequestBody final WorkPackage pWorkPackage,
                              @RequestParam(value = "logLevel", required = false) final PublishResultItemLogLevel
                                      logLevel)
            throws ItemNotFoundException, PortalServerCommunicationException, InvalidWorkPackageActionException,
            DataException {
        // Host and portal come from the path, and only the uuid of the posted package is used from
        // the body. The remarked package returned by the process is filtered before it is sent
        // back.
        WorkPackage remarked = workPackageProcess.remark(pHostName, pPortalName, userUtils.createFromRequest(request),
                pWorkPackage.getUuid());
        LogLevelUtil.filterLogLevels(remarked, logLevel);
        return remarked;
    }

    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/metadata", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public WorkPackagesMetadata getWorkPackagesMetadata(@PathVariable("hostName") final String pHostName,
                                                        @PathVariable("portalName") final String pPortalName) {
        // Returns metadata for the host and portal, with no user and no paging involved.
        return workPackageService.getWorkPackagesMetadataByHostNamePortalName(pHostName, pPortalName);
    }

    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/approval-overview", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public PublishingOverview getApprovalOverview(@PathVariable("hostName") final String pHostName,
                                                  @PathVariable("portalName") final String pPortalName,
                                                  @RequestBody final WorkPackageListRequest pWorkPackageListRequest) {
        // Only approval states and filters are read from the request; its work package states and
        // paging are not used. The user from the current request is passed as the first argument.
        final Collection<ApprovalJobState> approvalStates = pWorkPackageListRequest.getApprovalJobStates();
        final Collection<Filter> requestFilters = pWorkPackageListRequest.getFilters();
        final User pUser = userUtils.createFromRequest(request);
        return workPackageService.getApprovalOverview(pUser, pHostName, pPortalName, approvalStates, requestFilters);
    }

    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/publishing-overview", method =
            RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public PublishingOverview getPublishingOverview(@PathVariable("hostName") final String pHostName,
                                                    @PathVariable("portalName") final String pPortalName,
                                                    @RequestBody final WorkPackageListRequest pWorkPackageListRequest) {
        // Mirrors getApprovalOverview but reads work package states instead of approval states.
        // The request's approval states and paging are ignored here.
        final Collection<WorkPackageState> workPackageStates = pWorkPackageListRequest.getWorkPackageStates();
        final Collection<Filter> workPackageListRequestFilters = pWorkPackageListRequest.getFilters();
        final User pUser = userUtils.createFromRequest(request);
        return workPackageService.getPublishingOverview(pUser,
                pHostName, pPortalName, workPackageStates, workPackageListRequestFilters);
    }

}
