/*
 * Declares the repository operations that callers use: looking up objects by id, path, path and
 * version, or latest version; navigating and creating folders; creating, importing, updating,
 * moving and deleting objects; reading content streams and renditions; checking out, checking in,
 * listing and reverting versions; locking and unlocking content through ContentRefs; and type
 * queries. Only signatures are given here, so every behaviour depends on the implementation.
 */
package com.galdalor.portal.contentservices.repository.service;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectList;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.RenditionData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.IncludeRelationships;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.RelationshipDirection;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.VersioningState;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.Holder;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.model.ContentHolder;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RepositoryService {

    /**
     * The repository id has both a getter and a setter, so an implementation keeps it as mutable
     * state.
     */
    String getRepositoryId();

    void setRepositoryId(String repositoryId);

    /**
     * The id, path and path-with-version lookups share the same options: requested property names,
     * which relationships to include and whether to include allowable actions.
     */
    RepositoryObject getObjectByObjectId(String objectId, Set<String> requestedProperties, IncludeRelationships includeRelationships, Boolean includeAllowableActions);

    RepositoryObject getObjectByPath(String path, Set<String> requestedProperties, IncludeRelationships includeRelationships,
                                     Boolean includeAllowableActions);

    RepositoryObject getObjectByPathVersion(String path, String version, Set<String> requestedProperties, IncludeRelationships includeRelationships,
                                            Boolean includeAllowableActions);

    ObjectList getObjectRelationships(String objectId,
                                      RelationshipDirection direction);

    void revertVersion(String objectId, String path);

    RepositoryObject getFolderByPath(String path);

    RepositoryObject getRootFolder();

    /**
     * Paging is expressed with BigInteger maxItems and skipCount, and with an orderBy string and
     * an includePathSegment flag.
     */
    List<RepositoryObject> getChildren(String folderId, Set<String> requestedProperties, String orderBy, IncludeRelationships includeRelationships,
                                       Boolean includePathSegment,
                                       BigInteger maxItems, BigInteger skipCount);

    List<RepositoryObject> getRepositoryContent(String path);

    void deleteObject(String path);

    InputStream getInputStream(String path) throws IOException;

    void moveObject(String path, String folderId);

    void updateObject(String contentId, Map<String, PropertyData<?>> properties, ContentStream contentStream);

    /**
     * One overload takes a property map and a uri and returns the folder object, and the other
     * takes a name and a parent folder id and returns a String.
     */
    RepositoryObject createFolder(Map<String, PropertyData<?>> properties, String uri);

    String createFolder(String folderName, String parentFolderId, String folderJcrTypeForNTName);

    String createFolderTree(String path);

    RepositoryObject getParent(RepositoryObject object, Set<String> requestedProperties,
                               IncludeRelationships includeRelationships, Boolean includeAllowableActions);

    List<RenditionData> getRenditions(String objectId,
                                      String renditionFilter, BigInteger maxItems, BigInteger skipCount);

    /**
     * Takes the object id and change token as Holder wrappers, and the import variant below has
     * the same parameters.
     */
    void updateProperties(Holder<String> objectId, Holder<String> changeToken,
                          Properties properties);

    void updatePropertiesForImport(Holder<String> objectId, Holder<String> changeToken,
                                   Properties properties);

    /**
     * Besides the overwrite flag, the append flag lets the given content stream be added to the
     * existing content.
     */
    void updateContent(String objectId, Boolean overwriteFlag,
                       Holder<String> changeToken, ContentStream contentStream, boolean append);

    /**
     * The overloads take either an object id or an already loaded RepositoryObject.
     */
    void checkOut(String objectId, Boolean changeToken);

    void checkOut(RepositoryObject document, Boolean contextFlag);

    void deleteObjectOrCancelCheckOut(String objectId);

    List<RepositoryObject> getAllVersions(String objectId, String versionSeriesId,
                                          Boolean includeAllowableActions);

    /**
     * The id-based overload names its parameters changeToken and changeToken1, while the
     * RepositoryObject overload below takes the same types in the same order as major and
     * checkInComment.
     */
    String checkIn(String documentId, Boolean changeToken, Properties properties,
                   ContentStream contentStream, String changeToken1);

    String checkIn(RepositoryObject document, Boolean major, Properties properties, ContentStream contentStream, String checkInComment);

    RepositoryObject createDocument(Properties properties,
                                    String folderId, ContentStream contentStream, VersioningState versioningState, String folderJcrTypeForNTName);

    /**
     * Has the same parameter list as the TypeManager getTypeDescendants that
     * ObjectTypeDefinitionService implements.
     */
    public List<TypeDefinitionContainer> getTypeDescendants(BigInteger depth, String typeId, Boolean includePropertyDefinitions);

    /**
     * One overload reads a stream by repository id and version series id, and the other by a
     * loaded object and a stream id.
     */
    public ContentStream getContentStream(String repositoryId, String versionSeriesId);

    public ContentStream getContentStream(RepositoryObject repositoryObject, String streamId);

    public String getBaseType(String typeId);

    public TypeDefinition getTypeDefinition(String typeId);

    void createRootRepositoryObject();

    void lockContent(ContentRefs reference);

    void unlockContent(ContentRefs reference);

    void unlockPublishedContent(ContentRefs reference);

    void unlockUnpublishedContent(ContentRefs reference);

    List<RepositoryObject> getPublishedNonGeneratedContent();

    RepositoryObject getObjectOfLatestVersion(String objectId, IncludeRelationships noRelationships);

    boolean isGeneratedContent(RepositoryObject rootContent);

    void updateContentStream(Document objectToPublish, ContentHolder contentHolder);

    /**
     * Takes the same parameters as createDocument, with the last String named
     * jcrNodeTypeForMimeType.
     */
    RepositoryObject importDocument(Properties properties, String folderId, ContentStream contentStream, VersioningState versioningState, String jcrNodeTypeForMimeType);

    String ensureParentFoldersExist(Document document);
}
