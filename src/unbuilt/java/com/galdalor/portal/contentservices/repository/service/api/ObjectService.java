package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.VersioningState;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.Holder;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.model.ContentHolder;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service for managing repository objects
 */
public interface ObjectService {

    /**
     * Creates a new root folder within a repository
     * @param repositoryId id of the repository
     * @return returns the newly persisted folder
     */
    RepositoryObject createRoot(String repositoryId);

    /**
     * Gets the root folder within a repository
     * @param repositoryId id of the repository
     * @return returns the persisted root folder
     */
    RepositoryObject getRootObject(String repositoryId);

    /**
     * This is the formal path to the document root of the Cms
     * e.g. <GLOBAL-ROOT>/content.
     * A given system may have a repository which is located at the path GLOBAL-ROOT/content/repo and this
     * repository may have a root folder location on the file system at GLOBAL-ROOT/content/fs/reponame.
     * @return fs root location
     */
    String getFsRootLocation();

    /**
     * Gets an repository object from the repository using it's id
     * @param repositoryId id of the repository
     * @param objectId id of the object
     * @param filter properties to filter by (null for no filtering)
     * @param includeAcl include ACL information
     * @return returns the repository object with the specified id
     */
    RepositoryObject getObjectByObjectId(String repositoryId, String objectId, Set<String> filter,
                                         Boolean includeAcl);

    /**
     * Gets an versioned object from the repository
     * @param repositoryId id of the repository
     * @param objectId id of the object
     * @param versionLabel label of the version number
     * @param filter properties to filter by (null for no filtering)
     * @param includeAcl true if the acl should be included
     * @return versioned repository object
     */
    RepositoryObject getObjectVersion(String repositoryId, String objectId, String versionLabel,
                                      Set<String> filter, Boolean includeAcl);

    /**
     * Creates a document under the given folder. The versioning state sets the initial state of
     * the version series.
     */
    RepositoryObject createDocument(final String repositoryId, final Properties properties,
                                    final String folderId, final ContentStream contentStream,
                                    final VersioningState versioningState, final String policies);

    /**
     * Creates a document from raw property data with an explicit version label and version series
     * id, for example when restoring an existing version series.
     */
    RepositoryObject createDocument(final String repositoryId,
                                    final Map<String, PropertyData<?>> properties,
                                    final ContentStream contentStream,
                                    final String versionLabel,
                                    final String versionSeriesId);

    /**
     * Like the six-argument overload, but the caller decides whether the uniqueness check runs.
     */
    RepositoryObject createDocument(final String repositoryId,
                                    final Properties properties,
                                    final String folderId,
                                    final ContentStream contentStream,
                                    final VersioningState versioningState,
                                    final String policies,
                                    final boolean enforceUniquenessCheck);

    /**
     * Creates a folder under folderId without policies.
     */
    RepositoryObject createFolder(final String repositoryId,
                                  final Map<String, PropertyData<?>> properties,
                                  final String folderId);

    /**
     * Creates a folder under folderId with the given policies.
     */
    RepositoryObject createFolder(final String repositoryId,
                                  final Map<String, PropertyData<?>> properties,
                                  final String folderId,
                                  final String policies);

    /**
     * Replaces the id of an existing object.
     */
    void changeObjectId(RepositoryObject repositoryObject, String objectId);

    /**
     * Looks up an object by its repository path. filter and includeAcl mean the same as in
     * getObjectByObjectId.
     */
    RepositoryObject getObjectByPath(String repositoryId, String path, Set<String> filter,
                                     Boolean includeAcl);

    /**
     * Looks up the object at a path as it was at the given version label.
     */
    RepositoryObject getObjectByPathAtVersion(String repositoryId, String path,
            String versionLabel, Set<String> filter, Boolean includeAcl);

    /**
     * Returns the latest object of a version series, with filtered properties.
     */
    RepositoryObject getLatestObjectFromVersionSeriesId(String versionSeriesId, Set<String> filter,
            Boolean includeAcl);

    /**
     * Updates properties and content of an object in one call.
     */
    void updateObject(String repositoryId, String objectId, Map<String, PropertyData<?>> properties,
                      ContentStream contentStream);

    /**
     * Returns the content stream of the object with the given id in the repository.
     */
    ContentStream getContentStream(String repositoryId, String id) throws IOException;

    /**
     * Returns the content stream of an object that is already loaded.
     */
    ContentStream getContentStream(RepositoryObject repositoryObject) throws IOException;

    /**
     * Update a repository object associated with the specified ID in the repository
     * @param repositoryId repository's ID (must exist at the time of calling this function)
     * @param objectId target object's ID
     * @param changeTokenHolder target object's change token
     * @param properties properties to be saved
     * @param isNewDocument flag indicating whether a new document was created
     */
    void updateProperties(String repositoryId, Holder<String> objectId,
                          Holder<String> changeTokenHolder,
                          Properties properties, boolean isNewDocument);

    /**
     * Like the five-argument overload, with control over whether a facet is added.
     */
    void updateProperties(String repositoryId, Holder<String> objectId,
                          Holder<String> changeTokenHolder,
                          Properties properties, boolean isNewDocument, boolean addFacet);

    /**
     * Move a repository object between two folders within the same repository
     * @param objectId object ID
     * @param sourceFolderId source folder ID
     * @param targetFolderId target folder ID
     */
    void moveObject(String objectId, String sourceFolderId, String targetFolderId);

    /**
     * Delete a repository object from the given object's repository
     * @param repositoryObject object to delete
     */
    void deleteObject(RepositoryObject repositoryObject);

    /**
     * Returns the raw content of the object. ContentApiDocumentService handles a null result from
     * its own DAO; callers of this method own the stream and must close it.
     */
    InputStream getInputStream(RepositoryObject repositoryObject) throws IOException;

    /**
     * Returns the parent folder, with properties filtered and ACL included as requested.
     */
    RepositoryObject getParent(RepositoryObject repositoryObject, Set<String> filter,
                               Boolean includeAcl);

    /**
     * Update content of a repository object associated with the specified ID in the repository
     * @param repositoryId repository's ID (must exist at the time of calling this function)
     * @param objectId target object's ID
     * @param changeTokenHolder target object's change token
     * @param contentStream content to update
     * @param overwrite overwrite existing content if true
     */
    void updateContent(String repositoryId, String objectId,
                       Holder<String> changeTokenHolder,
                       ContentStream contentStream, boolean overwrite);

    /**
     * Check if an object exists within the given repository and path
     * @param repositoryId id of the repository
     * @param path path the object is located under
     * @return true if an object is found in the location
     */
    Boolean isObjectExistByPath(String repositoryId, String path);

    /**
     * Delete all objects in the given repository
     * @param repositoryDefinition repository to delete contents of
     */
    void deleteRepositoryContents(RepositoryDefinition repositoryDefinition);

    /**
     * Marks the object as published.
     */
    void markAsPublished(String objectId, RepositoryObject nodeUuid);

    /**
     * Marks this {@link RepositoryObject} as not published and updates database
     * @param repositoryId {@link String}
     * @param repositoryObject {@link RepositoryObject}
     */
    void markAsUnpublished(String repositoryId, RepositoryObject repositoryObject);

    /**
     * Returns the published objects in the repository that are not generated.
     */
    List<RepositoryObject> getPublishedNonGeneratedContent(String repositoryId);

    /**
     * Lists all objects in the repository, loading only the named properties.
     */
    List<RepositoryObject> getRepositoryContent(String repositoryId, Set<String> properties, Boolean includeAction);

    /**
     * Writes the content held by the holder to the stream of the document.
     */
    void updateContentStream(Document document, ContentHolder holder);

    /**
     * Returns the absolute path of the file system root directory
     * @return {@link String}
     */
    String getRootFolderPath();
}
