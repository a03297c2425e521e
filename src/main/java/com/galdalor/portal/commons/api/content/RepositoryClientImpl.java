/*
 * Manages repositories on a remote content host over HTTP: each method builds its own
 * authenticated RestTemplate from the given ContentHost, appends a path under "bbp/repositories/"
 * to the host's base URL and sends one request. Calls share nothing but the static logger, so they
 * can run in any order. A RestClientException is logged with the matching LogEvents.ERROR entry
 * and rethrown wrapped in ContentServicesCommunicationException, while other runtime exceptions
 * pass through unwrapped.
 */
package com.galdalor.portal.commons.api.content;

import com.galdalor.portal.commons.api.content.exception.ContentServicesCommunicationException;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.commons.api.content.logging.LogEvents;
import com.galdalor.portal.commons.api.content.util.RestUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Default implementation of the {@link RepositoryClient}.
 */
public class RepositoryClientImpl implements RepositoryClient {

    private static final StrictLogger LOGGER = LoggerFactory.CM
            .logger(RepositoryClientImpl.class);

    @Override
    public void createRepository(final ContentHost contentHost, final CmisRepositoryType repository) {
        final RestTemplate rest = RestUtils.createRestAuthenticationTemplate(contentHost);

        final String createRepositoryUrl = contentHost.getUrl() + "bbp/repositories/";
        // The request body is a repositories collection, here holding just the one repository
        // passed in.
        final CmisRepositoriesType repositories = new CmisRepositoriesType();
        repositories.addRepository(repository);
        try {
            // The reply is read as a String and dropped, so success means only that no exception
            // was thrown.
            rest.postForObject(createRepositoryUrl, repositories, String.class);
        } catch (RestClientException rce) {
            LOGGER.error(LogEvents.ERROR.REPOSITORY_CREATION_FAILED, repository, createRepositoryUrl, rce.getMessage());
            throw new ContentServicesCommunicationException("Could not create repository " + repository
                    + " in content services", rce);
        }
    }

    @Override
    public void deleteRepository(final ContentHost contentHost, final String name) {
        final RestTemplate rest = RestUtils.createRestAuthenticationTemplate(contentHost);

        // The name becomes the last path segment: for "demo" the URL ends in
        // "bbp/repositories/demo".
        final String deleteRepositoryUrl = contentHost.getUrl() + "bbp/repositories/" + name;
        try {
            rest.delete(deleteRepositoryUrl);
        } catch (RestClientException e) {
            LOGGER.error(LogEvents.ERROR.REPOSITORY_DELETION_FAILED, name, deleteRepositoryUrl, e.getMessage());
            throw new ContentServicesCommunicationException("Could not delete repository " + name
                    + " from content services", e);
        }
    }

    @Override
    public void copyRepository(final ContentHost contentHost, final String srcRepositoryId,
            final String dstRepositoryId) {
        final RestTemplate rest = RestUtils.createRestAuthenticationTemplate(contentHost);

        final StringBuilder copyRepositoryUrl = new StringBuilder(contentHost.getUrl())
                .append("bbp/repositories/copy/").append(srcRepositoryId).append("/").append(dstRepositoryId);
        try {
            // Both ids are path segments and the POST has no body: for "a" and "b" the URL ends in
            // "copy/a/b".
            rest.postForObject(copyRepositoryUrl.toString(), null, String.class);
        } catch (RestClientException e) {
            LOGGER.error(LogEvents.ERROR.COPYING_REPOSITORY_FAILED, srcRepositoryId, copyRepositoryUrl.toString(),
                    e.getMessage());
            throw new ContentServicesCommunicationException("Could not copy repository " + srcRepositoryId
                    + " in content services", e);
        }
    }
}
