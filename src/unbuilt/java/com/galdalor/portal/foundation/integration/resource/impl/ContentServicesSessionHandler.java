/*
 * Opens CMIS sessions over the AtomPub binding and caches one per repository id, so later calls
 * for the same id reuse it; getResourceRepositorySession is getSession with the fixed id
 * "resourceRepository". Connection settings come from the ContentConfiguration given to the
 * constructor. Each new session's default operation context asks for all renditions and disables
 * the client-side object cache. Separately, the class keeps a synchronized set of relative paths
 * that callers mark through markContentServicesStorage and later test with
 * isStoredInContentServices.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.domain.configuration.ContentConfiguration;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

public class ContentServicesSessionHandler {

    protected static final String RESOURCE_BUNDLES_PATH = "/Resource Bundles"; //$NON-NLS-1$
    protected static final String RESOURCE_BUNDLE_REQUESTS_PATH = "/Resource Bundle Requests"; //$NON-NLS-1$
    protected static final String RESOURCE_BUNDLES_DOCUMENT_TYPE = "bb:resourcebundle"; //$NON-NLS-1$
    protected static final String RESOURCE_BUNDLES_REQUEST_DOCUMENT_TYPE = "bb:resourcebundlerequest"; //$NON-NLS-1$
    protected static final String RESOURCE_BUNDLES_FILE_TYPE = "application/zip"; //$NON-NLS-1$
    protected static final String RESOURCE_BUNDLES_REQUEST_FILE_TYPE = "application/xml"; //$NON-NLS-1$
    private static final String RESOURCE_REPOSITORY = "resourceRepository";
    private ContentConfiguration contentConfiguration;
    /**
     * Raw path strings recorded by markContentServicesStorage; because it is a set, marking the
     * same path twice keeps one entry.
     */
    private Set<String> resourceRelativePaths;

    /**
     * Cache CMIS sessions per repository.
     */
    private final Map<String, Session> CMIS_SESSIONS = new HashMap<String, Session>();

    public ContentServicesSessionHandler(ContentConfiguration contentConfiguration) {
        resourceRelativePaths = Collections.synchronizedSet(new HashSet<String>());
        this.contentConfiguration = contentConfiguration;
    }

    /**
     * Reuse the resource repository session.
     * 
     * @return the session for this repository
     */
    public Session getResourceRepositorySession() {
        return getSession(RESOURCE_REPOSITORY);
    }

    /**
     * Gets a cached CMIS session or creates a new one, if necessary, for the access to the CMIS repository.
     * 
     * @param repositoryId
     *            the repository name
     * @return a CMIS session, never is null
     */
    public Session getSession(final String repositoryId) {
        /**
         * Check first without locking, as sessions in {@link #CMIS_SESSIONS} are cached
         */
        Session cmisSession = CMIS_SESSIONS.get(repositoryId);

        if (cmisSession == null) {
            // The lock guards both the re-check and the insert. If two threads miss the cache
            // together, only one session is created for an id, because the second thread finds the
            // first one's entry when it re-checks.
            synchronized (CMIS_SESSIONS) {
                // use double check locking optimization
                cmisSession = CMIS_SESSIONS.get(repositoryId);

                if (cmisSession == null) {
                    SessionFactory factory = SessionFactoryImpl.newInstance();

                    // Parameters are built from contentConfiguration for each new session, so all
                    // repositories share one user, password and endpoint and differ only by
                    // repository id.
                    cmisSession = factory.createSession(connectionParameters(repositoryId, contentConfiguration));

                    // Changing the default context affects every operation on this session that
                    // does not pass its own context.
                    OperationContext operationContext = cmisSession.getDefaultContext();

                    Set<String> renditionFilter = new HashSet<String>();
                    // In CMIS, a rendition filter of "*" asks the server to include all renditions
                    // of the returned objects.
                    renditionFilter.add("*");

                    operationContext.setRenditionFilter(renditionFilter);
                    operationContext.setCacheEnabled(false);

                    CMIS_SESSIONS.put(repositoryId, cmisSession);
                }

            }
        }

        return cmisSession;
    }

    /**
     * Sets the parameters for session creation.
     * 
     * @return parameters
     */
    private Map<String, String> connectionParameters(String repositoryId, ContentConfiguration contentConfiguration) {

        Map<String, String> parameter = new HashMap<String, String>();

        parameter.put(SessionParameter.REPOSITORY_ID, repositoryId);
        parameter.put(SessionParameter.USER, contentConfiguration.getUsername());
        parameter.put(SessionParameter.PASSWORD, contentConfiguration.getPassword());
        // The AtomPub endpoint is the configured destination with "/atom" appended, so a
        // destination ending in "/cs" becomes "/cs/atom". A destination that already ends in "/"
        // yields a double slash.
        parameter.put(SessionParameter.ATOMPUB_URL, contentConfiguration.getDestination() + "/atom");
        parameter.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());

        return parameter;
    }

    public void markContentServicesStorage(CanonicalPath path) {
        resourceRelativePaths.add(path.getPath());
    }

    public boolean isStoredInContentServices(CanonicalPath path) {
        // The exact match covers a path that was itself marked.
        if (resourceRelativePaths.contains(path.getPath())) {
            return true;
        }

        // Otherwise a path counts as stored when it is a plain string prefix of any marked path.
        // For example, after "widgets/a/b.js" is marked, a query for "widgets/a" returns true. The
        // scan is linear in the number of marked paths.
        for (String resourceRelativePath : resourceRelativePaths) {
            if (resourceRelativePath.startsWith(path.getPath())) {
                return true;
            }
        }

        return false;
    }

}
