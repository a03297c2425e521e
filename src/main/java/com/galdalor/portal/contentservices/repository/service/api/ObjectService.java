/*
 * Declares object and repository operations, most of them keyed by a repositoryId string. They
 * cover creating, reading, moving, updating and deleting RepositoryObject entries and their
 * content streams, and also creating, clearing and deleting whole repositories. Reads come as
 * several lookups (by object id, by path, by path at a version label, and by version series id)
 * that share a Set<String> property filter and a Boolean allowable-actions flag. Several methods
 * declare IOException, and updateProperties and updateContent take OpenCMIS Holder arguments as
 * in/out values.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.service.ContentServiceException;
import com.galdalor.portal.contentservices.repository.service.ObjectTypeDefinitionService;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.spi.Holder;

/**
 * ObjectService interface.
 */
public interface ObjectService {

    RepositoryObject createRoot(String repositoryId);

    RepositoryObject getRootObject(String repositoryId);

    String getRootFolderPath();

    /**
     * Looks up by object id; isObjectExists below returns only a boolean for the same repositoryId
     * and objectId pair.
     */
    RepositoryObject getObjectByObjectId(String repositoryId, String objectId,
                                                 Set<String> filter, Boolean includeAllowableActions);

    boolean isObjectExists(String repositoryId, String objectId);

    /**
     * Here major is a String, not a Boolean like the version flags in the other lookups.
     */
    RepositoryObject getObjectVersion(String repositoryId, String versionSeriesId,
                                              String major, Set<String> filter, Boolean includeAllowableActions);

    /**
     * The two createDocument overloads differ in input and in result: this one takes a
     * String-keyed property map, a filetype string and a parentId, and returns the domain
     * RepositoryObject.
     */
    RepositoryObject createDocument(String repositoryId, Map<String, PropertyData<?>> properties,
                                            ContentStream contentStream, String filetype, String parentId);

    /**
     * This overload takes OpenCMIS Properties, a name, a VersioningState and an objectTypeId in
     * place of a parent id, and returns OpenCMIS ObjectData.
     */
    ObjectData createDocument(String repositoryId, Properties properties, String name,
                       ContentStream contentStream, VersioningState versioningState, String objectTypeId);

    RepositoryObject createFolder(String repositoryId, Map<String, PropertyData<?>> properties,
                                          String parentId);

    /**
     * The second createFolder overload takes a path and an explicit objectId in place of parentId.
     */
    RepositoryObject createFolder(String repositoryId, Map<String, PropertyData<?>> properties, String path,
                                  String objectId);

    void changeObjectId(final RepositoryObject repositoryObject, final String newObjectId);

    RepositoryObject getObjectByPath(String repositoryId, String path, Set<String> filter,
                                     Boolean includeAllowableActions);

    RepositoryObject getObjectByPathAtVersion(final String repositoryId, final String path, final String versionLabel,
                                              Set<String> filter, Boolean includeAllowableActions);

    RepositoryObject getLatestObjectFromVersionSeriesId(final String repositoryId, final String versionSeriesId,
                                                        Set<String> filter, Boolean includeAllowableActions);

    ObjectTypeDefinitionService getObjectTypeDefinitionService();

    void updateObject(String repositoryId, String path, Map<String, PropertyData<?>> properties,
                      ContentStream contentStream);

    /**
     * A ranged read, with offset and length as BigInteger in the same form as OpenCMIS content
     * stream ranges; both getContentStream overloads declare IOException.
     */
    ContentStream getContentStream(String repositoryId, String objectId, String localImageName, BigInteger offset,
                                   BigInteger length) throws IOException;

    ContentStream getContentStream(RepositoryObject repositoryObject) throws IOException;

    /**
     * objectIdHolder and changeTokenHolder are OpenCMIS Holder containers, which the callee can
     * read and replace; overwriteAllowed is a primitive boolean, so it can never be null.
     */
    void updateProperties(String repositoryId, Holder<String> objectIdHolder, Holder<String> changeTokenHolder,
                          Properties properties, boolean overwriteAllowed);

    /**
     * This is the only method in the interface that declares ContentServiceException.
     */
    void moveObject(final String repositoryId, final String objectId, String targetFolderId) throws ContentServiceException;

    void deleteObject(String repositoryId, RepositoryObject repositoryObject, Boolean allVersions);

    InputStream getInputStream(RepositoryObject repositoryObject) throws IOException;

    RepositoryObject getParent(RepositoryObject repositoryObject, Set<String> filter,
                                       Boolean includeAllowableActions);

    /**
     * Combines a Boolean override, a change-token Holder and a primitive verifyVersion flag with
     * the new content stream.
     */
    void updateContent(String repositoryId, String objectId, Boolean override, Holder<String> changeTokenHolder,
                       ContentStream contentStream, boolean verifyVersion);

    String getFsRootLocation();

    /**
     * Returns a boxed Boolean, whereas isObjectExists and isRepositoryExists return a primitive
     * boolean.
     */
    Boolean isObjectExistByPath(String repositoryId, String path);

    void createRepository(CmisRepositoryType repository);

    void clearRepository(String repositoryId) throws IOException;

    boolean isRepositoryExists(String repositoryId);

    RepositoryDefinition getRepositoryDefinition(String repositoryId);

    List<RepositoryDefinition> getRepositoriesDefinitions();

    void deleteRepository(String repositoryId) throws IOException;

    /**
     * Takes a RepositoryDefinition rather than an id, and declares IOException like
     * clearRepository and deleteRepository.
     */
    void deleteRepositoryObject(RepositoryDefinition repositoryDefinition) throws IOException;

    void markAsPublished(String repositoryId, RepositoryObject object);

    void markAsUnpublished(String repositoryId, RepositoryObject object);

    List<RepositoryObject> getRepositoryContent(String repositoryId);
}
