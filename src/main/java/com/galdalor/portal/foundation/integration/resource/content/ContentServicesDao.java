package com.galdalor.portal.foundation.integration.resource.content;

import com.galdalor.portal.foundation.integration.resource.content.dto.Document;
import com.galdalor.portal.foundation.integration.resource.exceptions.ContentServicesCommunicationException;
import com.galdalor.portal.foundation.integration.resource.exceptions.ContentServicesResourceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.springframework.core.io.ByteArrayResource;

/**
 * Interface for retrieving and storing resources in content services.
 */
public interface ContentServicesDao {

    /**
     * Retrieve metadata for a given content resource by relative path.
     *
     * @param path the path of the resource to retrieve
     * @return {@link Document}
     * @throws ContentServicesCommunicationException if there is an issue connecting to content services or if the
     *                                               service is not available
     * @throws ContentServicesResourceNotFoundException if the resource is not found
     */
    Document getContentItem(final String path)
            throws ContentServicesCommunicationException, ContentServicesResourceNotFoundException;

    /**
     * Retrieve the content resources by id.
     *
     * @param repositories the repositories
     * @param uuids the list of document ids
     * @return the list of documents
     * @throws ContentServicesCommunicationException if there is an issue connecting to content services or if the
     *                                               service is not available
     */
    Map<String, Document> getContentItems(final Collection<String> repositories, final Collection<String> uuids)
            throws ContentServicesCommunicationException;

    /**
     * Retrieve a byte array of the contents of a resource.
     *
     * @param path the path of the resource to retrieve
     * @return {@link ByteArrayResource}
     * @throws ContentServicesCommunicationException if there is an issue connecting to content services or if the
     *                                               service is not available
     * @throws ContentServicesResourceNotFoundException if the resource is not found
     */
    ByteArrayResource getResource(final String path)
            throws ContentServicesCommunicationException, ContentServicesResourceNotFoundException;

    /**
     * Stores an import bundle.
     *
     * @param bundleZip the bundle zip file
     * @throws ContentServicesCommunicationException if there is an issue connecting to content services or if the
     *                                               service is not available
     */
    void store(File bundleZip) throws ContentServicesCommunicationException;

    /**
     * Deletes particular resource.
     *
     * @param path the path to the resource in content services
     * @throws ContentServicesCommunicationException if there is an issue connecting to content services or if the
     *                                               service is not available
     * @throws ContentServicesResourceNotFoundException if the resource is not found
     */
    void deleteResource(final String path)
            throws ContentServicesCommunicationException, ContentServicesResourceNotFoundException;

    /**
     * Get a content resource stream url.
     *
     * @return the stream url
     */
    String getResourceContentStreamPath();

    /**
     * Exports all resources found in a given path.
     *
     * @param resourceFolderPath repository path where portal resources are stored.
     * @return path to zip file with downloaded resources
     * @throws ContentServicesResourceNotFoundException if the resources were not found.
     * @throws ContentServicesCommunicationException    if something unexpected happens
     * @throws IOException                              when failed to download the requested resources
     */
    Path exportResources(final String resourceFolderPath)
            throws ContentServicesResourceNotFoundException, ContentServicesCommunicationException,
            IOException;

}
