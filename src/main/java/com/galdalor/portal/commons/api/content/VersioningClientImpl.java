/*
 * Asks the content host to version or revert a set of content references in the host's configured
 * repository. It posts the references to "admin/version/" or "admin/revert/" followed by that
 * repository name. Each call creates its own authenticated RestTemplate. A failure is logged
 * twice, as a count-only error and as the full reference list at debug level, and then rethrown as
 * ContentServicesCommunicationException.
 */
package com.galdalor.portal.commons.api.content;

import com.galdalor.portal.commons.api.content.exception.ContentServicesCommunicationException;
import com.galdalor.portal.commons.api.content.impl.ContentVersionsImpl;
import com.galdalor.portal.commons.api.content.logging.LogEvents;
import com.galdalor.portal.commons.api.content.util.RestUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Default implementation of the {@link VersioningClient}.
 */
public class VersioningClientImpl implements VersioningClient {

    private static final StrictLogger LOGGER = LoggerFactory.CM
            .logger(VersioningClientImpl.class);

    @Override
    public ContentVersions createVersion(final ContentHost contentHost, final ContentRefs contentRefs) {
        final RestTemplate rest = RestUtils.createRestAuthenticationTemplate(contentHost);

        final String createVersionUrl = contentHost.getUrl() + "admin/version/" + contentHost.getRepository();
        try {
            // The reply is unmarshalled into ContentVersionsImpl and returned as the
            // ContentVersions result, so its content type must be one the template's converters
            // can map to that class.
            return rest.postForObject(createVersionUrl, contentRefs, ContentVersionsImpl.class);
        } catch (RestClientException rce) {
            LOGGER.error(LogEvents.ERROR.CONTENT_VERSION_CS_SERVER_ERROR, contentRefs.getAllRefs().size(),
                    rce.getMessage());
            LOGGER.debug("Could not version items in content services: {}", contentRefs.getAllRefs(), rce);
            throw new ContentServicesCommunicationException("Could not version items in content services", rce);
        }
    }

    @Override
    public void revertVersion(final ContentHost contentHost, final ContentRefs contentRefs) {
        final RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate(contentHost);

        final String createVersionUrl = contentHost.getUrl() + "admin/revert/" + contentHost.getRepository();
        try {
            final ResponseEntity<String> response = restTemplate
                    .postForEntity(createVersionUrl, contentRefs, String.class);

            // The revert reply is not parsed; its body is only logged at debug, and returning
            // normally means the host answered without an error status.
            LOGGER.debug("{}", response.getBody());
        } catch (RestClientException rce) {
            // The event's placeholders take the reference count first and the exception message
            // second, so the arguments must stay in that order.
            LOGGER.error(LogEvents.ERROR.CONTENT_REVERT_CS_SERVER_ERROR, contentRefs.size(), rce.getMessage());
            LOGGER.debug("Could not revert items in content services: {}", contentRefs.getAllRefs(), rce);
            throw new ContentServicesCommunicationException("Could not revert items in content services", rce);
        }
    }
}
