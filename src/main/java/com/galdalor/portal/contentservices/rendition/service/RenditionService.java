package com.galdalor.portal.contentservices.rendition.service;

import com.galdalor.portal.contentservices.rendition.engine.RenditionEngine;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;

/**
 * Base class for all rendition services. The rendition Service uses a reference to the
 * Engine to execute the different rendition operations (Create, Update,
 * Parent Create). It also has configuration attributes used to configure its behaviour.
 *
 */

public abstract class RenditionService {
    /**
     * Fixed at construction; there is no setter.
     */
    private RenditionEngine renditionEngine;

    /**
     * A list of the in scope repositories, specified as regular expressions.
     */
    private List<String> repositoryIds = new ArrayList<String>();

    /**
     * A list of the in scope repositories, specified as compiled regular expressions.
     */
    private List<Pattern> repositoryPatterns = new ArrayList<Pattern>();

    /**
     * Represents a flag that indicates if the Service is enabled
     */
    private boolean enabled;

    /**
     * Creates a new instance of this class including a {@link List} of patterns for identifying the in-scope
     * repositories.
     *
     * @param renditionEngine
     *            The engine used to execute the rendition operations.
     * @param repositories
     *            A list of regular expressions used to identify the in scope repositories.
     *
     */
    protected RenditionService(RenditionEngine renditionEngine, String[] repositories) {
        this.renditionEngine = renditionEngine;
        // A fixed-size list backed by the caller's array. Changes to the array show up in this
        // list, but the compiled patterns stay as they were.
        this.repositoryIds = Arrays.asList(repositories);

        repositoryPatterns = new ArrayList<Pattern>(repositoryIds.size());
        for (String repositoryId : repositoryIds) {
            // An invalid expression throws PatternSyntaxException and stops construction.
            repositoryPatterns.add(Pattern.compile(repositoryId));
        }
    }

    /**
     * Returns a {@link List} of the repository identifiers.
     *
     * @return The {@link List} of the repository identifiers, as a regular expressions.
     */
    public List<String> getRepositoryIds() {
        return repositoryIds;
    }

    /**
     * Determines whether a given repository matches this service's in-scope repositories.
     *
     * @param repositoryName
     *            The repository name
     *
     * @return <code>true</code> if the given repository matches one of the in scope repositories, otherwise
     *         <code>false</code>.
     */
    public boolean matchesRepository(String repositoryName) {
        for (Pattern repositoryPattern : repositoryPatterns) {
            // matches() requires the whole name to match, not just a part of it. A null name
            // throws.
            if (repositoryPattern.matcher(repositoryName).matches()) {
                return true;
            }
        }
        // With no patterns configured, no repository matches.
        return false;
    }

    /**
     * Returns the {@link RenditionEngine} used by this service.
     *
     * @return The {@link RenditionEngine} used by this service
     */
    public RenditionEngine getRenditionEngine() {
        return renditionEngine;
    }

    /**
     * Returns true if the service is enabled, otherwise false
     *
     * @return true if the service is enabled, otherwise false
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables/disables the service
     *
     * @param enabled true to enable the service, false to disable
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Execute the rendition service create operation and
     * returns the Rendition for the content object based on the Rendition
     * Engine used by the rendition service
     *
     * @param objectData    Object data of the object associated with the
     *                      rendition
     * @param inStream      Input Stream used for reading content object
     * @return the rendition pair for rendition data and rendition object
     */
    public abstract Map<RenditionData, OutputStream> executeCreate(ObjectData objectData, InputStream inStream);

    /**
     * Execute the rendition service update operation and
     * returns the Rendition for the content object based on the Rendition
     * Engine used by the rendition service.
     *
     * @param objectData    Object data of the object associated with the
     *                      rendition
     * @param inStream      Input Stream used for reading content object
     * @return the rendition pair for rendition data and rendition object
     */
    public abstract Map<RenditionData, OutputStream> executeUpdate(ObjectData objectData, InputStream inStream);

    /**
     * Execute the rendition service create parent renditions operation and
     * returns the Renditions for the parent or relative object
     *
     * @param objectData    Object data of the object associated with the
     *                      rendition
     * @return the rendition pair for rendition data and rendition object
     */
    public abstract Map<RenditionData, OutputStream> executeParentCreate(ObjectData objectData);
}
