/*
 * Sends lock and unlock requests for a set of content references to a remote content services
 * host. Each public method logs the references at debug level and passes its own admin path and
 * error event to handleRequest. handleRequest builds an authenticated RestTemplate and posts the
 * ContentRefs to the host URL plus that path plus the host's repository. It turns any
 * RestClientException into ContentServicesCommunicationException.
 */
package com.galdalor.portal.commons.api.content;

import com.galdalor.portal.commons.api.content.exception.ContentServicesCommunicationException;
import com.galdalor.portal.commons.api.content.logging.LogEvents;
import com.galdalor.portal.commons.api.content.util.RestUtils;
import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class LockingClientImpl implements LockingClient {

  /**
   * These paths are appended to ContentHost.getUrl() and followed by the repository name, hence
   * the trailing slash.
   */
  public static final String CS_LOCK_URL = "admin/lock/";
  public static final String CS_UNLOCK_URL = "admin/unlock/";
  public static final String CS_UNLOCK_PUBLISHED_URL = "admin/unlockPublished/";
  public static final String CS_UNLOCK_UNPUBLISHED_URL = "admin/unlockUnpublished/";

  private static final StrictLogger LOGGER =
      LoggerFactory.CM.logger(LockingClientImpl.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public void lockContent(final ContentHost pContentHost, final ContentRefs pContentRefs) {

    // The guard keeps the comma-joined string of all references from being built when debug output
    // is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("lockContent({}, [{}])", pContentHost.getUrl(),
          StringUtils.join(pContentRefs.getAllRefs(), ','));
    }
    handleRequest(pContentHost, pContentRefs, CS_LOCK_URL, LogEvents.ERROR.CONTENT_LOCK_CS_SERVER_ERROR);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unlockContent(final ContentHost pContentHost, final ContentRefs pContentRefs) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("unlockContent({},[{}])", pContentHost.getUrl(),
          StringUtils.join(pContentRefs.getAllRefs(), ','));
    }
    handleRequest(pContentHost, pContentRefs, CS_UNLOCK_URL, LogEvents.ERROR.CONTENT_UNLOCK_CS_SERVER_ERROR);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unlockAsPublished(final ContentHost pContentHost, final ContentRefs pContentRefs) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("unlockContent({}, [{}])", pContentHost.getUrl(),
          StringUtils.join(pContentRefs.getAllRefs(), ','));
    }
    handleRequest(pContentHost, pContentRefs, CS_UNLOCK_PUBLISHED_URL, LogEvents.ERROR.CONTENT_UNLOCK_PUBLISHED_CS_SERVER_ERROR);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unlockAsUnPublished(ContentHost pContentHost, ContentRefs pContentRefs) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("unlockContent({}, [{}])", pContentHost.getUrl(),
              StringUtils.join(pContentRefs.getAllRefs(), ','));
    }
    handleRequest(pContentHost, pContentRefs, CS_UNLOCK_UNPUBLISHED_URL, LogEvents.ERROR.CONTENT_UNLOCK_PUBLISHED_CS_SERVER_ERROR);
  }

  private void handleRequest(final ContentHost pContentHost, final ContentRefs pContentRefs, final String apiUrl,
                             ErrorLogEvent errorLogEvent) {

    final String repository = pContentHost.getRepository();
    RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate(pContentHost);
    String requestAddress = pContentHost.getUrl() + apiUrl + repository;
    try {
      // The references are the request body and void.class discards any reply, so success means
      // only that no exception was thrown.
      restTemplate.postForObject(requestAddress, pContentRefs, void.class);
    } catch (RestClientException e) {
      LOGGER.error(errorLogEvent, e.getMessage());
      throw new ContentServicesCommunicationException(e.getMessage(), e);
    }
  }

}
