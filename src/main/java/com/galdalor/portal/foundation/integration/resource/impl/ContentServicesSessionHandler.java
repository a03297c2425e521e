package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.domain.configuration.ContentConfiguration;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.commons.lang3.StringUtils;

/**
 * This abstraction mainly includes unified operations for content services session.
 */

public class ContentServicesSessionHandler {

  protected static final String RESOURCE_BUNDLES_PATH = "/Resource Bundles";
  protected static final String RESOURCE_BUNDLE_REQUESTS_PATH = "/Resource Bundle Requests";
  protected static final String RESOURCE_BUNDLES_DOCUMENT_TYPE = "bb:resourcebundle";
  protected static final String RESOURCE_BUNDLES_REQUEST_DOCUMENT_TYPE = "bb:resourcebundlerequest";
  protected static final String RESOURCE_BUNDLES_FILE_TYPE = "application/zip";
  protected static final String RESOURCE_BUNDLES_REQUEST_FILE_TYPE = "application/xml";

  private static final String RESOURCE_REPOSITORY = "resourceRepository";

  private ContentConfiguration contentConfiguration;

  /**
   * One cached session per repository id. Reads happen outside the lock and writes inside it,
   * which is double-checked creation on a concurrent map.
   */
  private final Map<String, Session> CMIS_SESSIONS = new ConcurrentHashMap<String, Session>();

  /**
   * Synchronized set, because paths are marked from several writers.
   */
  private Set<CanonicalPath> resourceRelativePaths = Collections
      .synchronizedSet(new HashSet<CanonicalPath>());

  public ContentServicesSessionHandler(ContentConfiguration contentConfiguration) {
    this.contentConfiguration = contentConfiguration;
  }

  /**
   * Retrieves the Resource Repository session from cache or creates it when needed.
   *
   * @return {@link Session} representing opened Resource Repository session
   */
  public Session getResourceRepositorySession() {
    return getSession(RESOURCE_REPOSITORY);
  }

  /**
   * Retrieves the Content Repository session from cache or creates it when needed.
   *
   * @return {@link Session} representing opened Content Repository session
   */
  public Session getSession(final String repositoryId) {
    Session cmisSession = CMIS_SESSIONS.get(repositoryId);

    // Lazily create one cmis session per repository and cache it.
    if (cmisSession == null) {

      synchronized (CMIS_SESSIONS) {

        // Checked again under the lock so that two threads racing here create only one session.
        cmisSession = CMIS_SESSIONS.get(repositoryId);

        if (cmisSession == null) {

          SessionFactory factory = SessionFactoryImpl.newInstance();
          cmisSession =
              factory.createSession(connectionParameters(repositoryId, contentConfiguration));

          OperationContext operationContext = cmisSession.getDefaultContext();
          Set<String> renditionFilter = new HashSet<String>();
          // "*" requests all renditions. Client-side caching is disabled so each lookup goes to
          // the repository.
          renditionFilter.add("*");
          operationContext.setRenditionFilter(renditionFilter);
          operationContext.setCacheEnabled(false);
          CMIS_SESSIONS.put(repositoryId, cmisSession);
        }
      }
    }

    return cmisSession;
  }

  private Map<String, String> connectionParameters(final String repositoryId,
      ContentConfiguration contentConfiguration) {
    Map<String, String> parameter = new HashMap<String, String>();

    parameter.put(SessionParameter.REPOSITORY_ID, repositoryId);
    parameter.put(SessionParameter.USER, contentConfiguration.getUsername());
    parameter.put(SessionParameter.PASSWORD, contentConfiguration.getPassword());
    // The AtomPub endpoint is the configured destination with "/atom" appended.
    parameter.put(SessionParameter.ATOMPUB_URL, contentConfiguration.getDestination() + "/atom");
    parameter.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());

    return parameter;
  }

  /**
   * Maintains a cache of content services resource relative paths once imported into respective
   * content service storage.
   *
   * @param path the target path
   */
  public void markContentServicesStorage(final CanonicalPath path) {
    resourceRelativePaths.add(path);
  }

  /**
   * Unlinks a path from content services resource relative paths.
   *
   * @param rootPath the target path
   */
  public void unmarkContentServicesStorage(final CanonicalPath rootPath) {
    HashSet<CanonicalPath> pathsToRemove = new HashSet<>();
    // Iteration over the synchronizedSet holds its lock so concurrent writers cannot interfere.
    synchronized (resourceRelativePaths) {
      for (CanonicalPath resourceRelativePath : resourceRelativePaths) {
        if (StringUtils.startsWith(resourceRelativePath.getPath(), rootPath.getPath())) {
          pathsToRemove.add(resourceRelativePath);
        }
      }
      resourceRelativePaths.removeAll(pathsToRemove);
    }
  }

  /**
   * Check whether the target resource is in content services.
   * <p>
   * Both the resource itself and whether it is the parent of a stored resource are checked.
   *
   * @param path the target path
   * @return the check result
   */
  public boolean isStoredInContentServices(final CanonicalPath path) {
    // check resource itself
    if (resourceRelativePaths.contains(path)) {
      return true;
    }
    // check resource parent
    synchronized (resourceRelativePaths) {
      for (CanonicalPath resourceRelativePath : resourceRelativePaths) {
        if (StringUtils.startsWith(resourceRelativePath.getPath(), path.getPath())) {
          return true;
        }

      }
    }
    return false;
  }


}
