/*
 * Guards each read against an unconfigured content proxy. Every override calls
 * checkContentProxyIsConfigured(true) before it delegates unchanged to the content services
 * reader, so the check runs ahead of the inherited read, existence, resolve and zip logic.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.domain.configuration.ContentConfiguration;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourcePathSynchronizer;

import java.io.IOException;

import org.springframework.core.io.Resource;

/**
 * Content type resource reader. Every operation checks the content proxy configuration first.
 */
public class ContentTypesResourceReader extends ContentServicesResourceReader {

  /**
   * Passes false as the final flag of the parent constructor, and all other collaborators go
   * through unchanged.
   */
  public ContentTypesResourceReader(ContentConfiguration contentConfiguration,
      ContentServicesSessionHandler sessionHandler, ResourcePathSynchronizer synchronizer) {
    super(contentConfiguration, sessionHandler, synchronizer, false);
  }

  @Override
  public String readAsString(CanonicalPath path) throws IOException {
    checkContentProxyIsConfigured(true);
    return super.readAsString(path);
  }

  @Override
  public boolean exists(CanonicalPath path) {
    checkContentProxyIsConfigured(true);
    return super.exists(path);
  }

  @Override
  public Resource resolve(CanonicalPath path) {
    checkContentProxyIsConfigured(true);
    return super.resolve(path);
  }

  @Override
  public byte[] zip(String directoryPath) throws IOException {
    checkContentProxyIsConfigured(true);
    return super.zip(directoryPath);
  }


}
