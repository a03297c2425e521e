package com.galdalor.portal.contentservices.versioning.controller;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.ContentVersions;
import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.commons.api.content.impl.ContentVersionsImpl;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.versioning.BulkVersioningBusinessService;
import com.galdalor.portal.contentservices.controller.AbstractController;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;

import java.util.Map;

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

/**
 * Versioning API Controller
 *
 */
@Controller
public class VersioningController extends AbstractController {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(VersioningController.class);

    private final BulkVersioningBusinessService bulkVersioning;

    @Autowired
    public VersioningController(final BulkVersioningBusinessService bulkVersioning) {
        this.bulkVersioning = bulkVersioning;
    }

    /**
     * This method will create versions for single path or list of paths
     *
     *
     * @param contentRefs List of object content refs for which version request.
     * @return the versions associated with the paths
     * @throws RepositoryNotFoundException If repository is not found for the parsed repository
     */

    @RequestMapping(value = "/version/{repositoryId}", method = RequestMethod.POST)

    public @ResponseBody ContentVersions createVersion(@RequestBody final ContentRefsImpl contentRefs)
            throws RepositoryNotFoundException {

        // The repositoryId in the mapping is not bound here; each ref in the request body names
        // its own repository, and a missing one surfaces as RepositoryNotFoundException from the
        // service.
        LOGGER.debug("attempting versioning of {} paths", contentRefs.size());
        final Map<String, String> resultMap = this.bulkVersioning.createVersions(contentRefs);
        // Logs the request size, not the number of versions actually created; the two can differ
        // if the service returns fewer entries.
        LOGGER.debug("versioned of {} paths", contentRefs.size());

        // The map returned by the bulk service is wrapped as is, so the response holds one entry
        // for each key the service put in the map.
        return new ContentVersionsImpl(resultMap);
    }

    /**
     * This method will be used to revert single path or list of paths.
     *
     * @param contentRefs List of object content refs for which version request.
     * @throws RepositoryNotFoundException If repository is not found for the parsed repository
     */
    @RequestMapping(value = "/revert/{repositoryId}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void revertToVersion(@RequestBody final ContentRefsImpl contentRefs)
            throws RepositoryNotFoundException {

        LOGGER.debug("attempting revert of {} paths", contentRefs.size());
        // A no-content response is sent only if this call returns without throwing.
        this.bulkVersioning.revertVersions(contentRefs, true);
        LOGGER.debug("reverted of {} paths", contentRefs.size());
    }

    /**
     * This method will be used to revert object to specified revision from repository.
     *
     *
     * @param repositoryBaseRef  id of the repository holding the object
     * @param objectPath  id of the object to revert
     * @param version the version to revert to
     * @throws RepositoryNotFoundException If repository is not found for the defined base reference
     */
    @RequestMapping(value = "/versions/revert/{repositoryId}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void revertToSpecifiedVersion(@PathVariable("repositoryId") final String repositoryBaseRef,
            @RequestParam("objectId") final String objectPath, @RequestParam("version") final String version)
            throws RepositoryNotFoundException {

        // Builds a one-entry ref list so the single object can go through the same bulk revert
        // path as the list endpoint. The third ContentRef argument is left null; the revision to
        // use is passed separately as version.
        final ContentRefs contentRefs = new ContentRefsImpl();
        contentRefs.addContentRef(new ContentRefsImpl.ContentRef(repositoryBaseRef, objectPath, null));

        LOGGER.debug("attempting to revert object to specified version {}", version);
        // This overload takes an explicit version, unlike revertToVersion, which calls the
        // two-argument overload, and passes false where that method passes true.
        this.bulkVersioning.revertVersions(contentRefs, version, false);
        LOGGER.debug("reverted to version {}", version);
    }
}
