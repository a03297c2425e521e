package com.galdalor.portal.contentservices.repository.stream;

import java.net.URI;
import java.util.Set;

/**
 * Configuration for the integration registration service.
 */
public interface RegistryConfiguration {

  /**
   * @return Rendition services base url
   */
  URI renditionServicesBaseUri();

  /**
   * @return Provisioning services base url
   */
  URI provisioningServicesBaseUri();

  /**
   * Returns the Channel IDs associated with the Channel that is used to serve the request coming to documents backed up by renditions
   *
   * @param documentId document identifier
   * @return Channel IDs associated with the Channel that is used to serve the request coming to documents backed up by renditions
   */
  Set<String> findTargetChannels(final String documentId);
}
