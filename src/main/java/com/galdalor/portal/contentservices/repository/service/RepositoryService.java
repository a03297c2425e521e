/*
 * Declares the repository operations the portal's content services use: reading objects by id,
 * path or version, browsing folders, and creating, updating, moving and deleting objects. It also
 * covers versioning through check-out and check-in, renditions, queries, locking and repository
 * set-up. Many operations come in two forms: one works on OpenCMIS types such as Properties and
 * ObjectData, the other on the portal's RepositoryObject and property maps. A current repository
 * id is read and set through a getter and setter pair, alongside operations that take a repository
 * id explicitly.
 */
package com.galdalor.portal.contentservices.repository.service;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.contentservices.importexport.domain.impl.RelationshipTarget;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.rendition.service.RenditionService;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.spi.Holder;

public interface RepositoryService {
    
	RepositoryDefinition getRepositoryDefinition(String id);
	
	Map<String, RepositoryDefinition> getRepositoriesDefinitions();
			
	String getRepositoryId();

	/**
	 * Sets the id that getRepositoryId reports; several methods below also take a repository id as
	 * an explicit argument.
	 */
	void setRepositoryId(String repositoryId);

	RepositoryObject getObjectByObjectId(String objectId, Set<String> filter, IncludeRelationships includeRelationships,
			Boolean includeAllowableActions);
    
	public boolean isReferencedObjectExists(RelationshipTarget relationshipTarget);
	
	public ObjectData getRelationshipObject(String objectId);

	RepositoryObject getObjectByPath(String path, Set<String> filter, IncludeRelationships includeRelationships,
			Boolean includeAllowableActions);

	RepositoryObject getObjectByPathVersion(String objectId, String versionId, Set<String> filter,
			IncludeRelationships includeRelationships, Boolean includeAllowableActions);

	ObjectList getObjectRelationships(String objectId, Boolean includeSubRelationshipTypes,
			RelationshipDirection relDirection);

	void revertVersion(String objectId, String versionId, boolean isMajor);

	RepositoryObject getFolderByPath(String folderPath);

	RepositoryObject getRootFolder();

	RepositoryObject getRootFolder(String repositoryId);

	/**
	 * maxItems and skipCount use BigInteger, the same types as the CMIS paging parameters.
	 */
	List<RepositoryObject> getChildren(String folderId, Set<String> filter, String orderBy,
			IncludeRelationships includeRelationships, Boolean includePathSegment, BigInteger maxItems,
			BigInteger skipCount);

	List<RepositoryObject> getRepositoryContent(String folderId);

	/**
	 * Two deleteObject overloads exist: this one takes an object id and CMIS extension data, the
	 * other an already loaded RepositoryObject.
	 */
	void deleteObject(String objectId, Boolean allVersions, ExtensionsData extension);

	InputStream getInputStream(RepositoryObject contentObjectInfo) throws IOException;
		
	InputStream getInputStream(String contentFileName) throws IOException; 
	
	void moveObject(String objectId, String targetFolderId) throws ContentServiceException;
	
	/**
	 * Properties come as a map of OpenCMIS PropertyData keyed by string; lastChunk is a plain
	 * boolean passed along with the content stream.
	 */
	void updateObject(String objectId, Map<String, PropertyData<?>> properties,
			ContentStream contentStream, boolean lastChunk);

	/**
	 * This map-based createFolder returns a RepositoryObject, while the Properties-based overload
	 * further down returns CMIS ObjectData.
	 */
	RepositoryObject createFolder(Map<String, PropertyData<?>> properties, String folderSubPath);

	RepositoryObject getRootObject();

	void deleteObject(RepositoryObject indexesObjectData, Boolean allVersions);
	
	public RepositoryObject getParent(RepositoryObject repositoryObject, Set<String> filter, IncludeRelationships iclr,
			Boolean includeAllowableActions);
	
    /**
     * statement is a CMIS query string; results come back as RepositoryObject entries rather than
     * the CMIS ObjectList used by getObjectRelationships.
     */
    List<RepositoryObject> query(String statement, Boolean searchAllVersions, Set<String> filter,
            IncludeRelationships includeRelationships, Boolean includeAllowableActions, BigInteger maxItems, BigInteger skipCount);
	
    /**
     * The caller passes the rendition service in on each call; this interface does not hold one.
     */
    void createRendition(RenditionService renditionService, ObjectData objectData);

    void updateRendition(RenditionService renditionService, ObjectData objectData);
      
    void deleteRendition(RenditionService renditionService, ObjectData objectData);
    
	ContentStream getRenditionContentStream(String objectId, String renditionId);
	
	List<RenditionData> getRenditions(String objectId, String renditionFilter, BigInteger maxItems, BigInteger skipCount, ExtensionsData extension);
	
	/**
	 * objectId and changeToken are OpenCMIS Holders, so an implementation can hand new values back
	 * to the caller through them.
	 */
	void updateProperties(Holder<String> objectId, Holder<String> changeToken, Properties properties, ExtensionsData extension) throws ContentServiceException;

	void updateContent(String objectId, Boolean overwriteFlag, Holder<String> changeToken, ContentStream contentStream);
	
	/**
	 * versioningState is a Boolean here, not the CMIS VersioningState enum that createDocument
	 * takes.
	 */
	void checkOut(String objectId, Boolean versioningState);
	
	void checkOut(RepositoryObject repositoryObject, Boolean versioningState);
	
    void cancelCheckOut(String objectId);
    
    void deleteObjectOrCancelCheckOut(String objectId, Boolean allVersions);
    
    List<RepositoryObject> getAllVersions(String repositoryId, String versionSeriesId, Boolean includeAllowableActions, ExtensionsData extension);
    
    /**
     * Both checkIn overloads return a String; this one takes the object id, the other the
     * RepositoryObject itself.
     */
    String checkIn(String objectId, Boolean major, Properties properties, ContentStream contentStream,
            String checkinComment);
    
    String checkIn(RepositoryObject ro, Boolean major, Properties properties, ContentStream contentStream,
            String checkinComment);
    
    void deleteAllRenditions();

    /**
     * The Properties-based createDocument takes a VersioningState and a repository id and returns
     * ObjectData; the map-based overload below returns a RepositoryObject and takes no versioning
     * state.
     */
    ObjectData createDocument(Properties properties, String folderId, ContentStream contentStream, VersioningState versioningState,
            String repositoryId);
    
    ObjectData createFolder(Properties properties, String repositoryId, String parentFolderId);
    
	ObjectData createRelationship(Properties properties);
	
	List<TypeDefinitionContainer> getTypeDescendants(BigInteger depth, String typeId, Boolean includePropertyDefinitions);

	RepositoryObject createDocument(Map<String, PropertyData<?>> properties, ContentStream contentStream, String folderId);
	
    /**
     * offset and length are BigIntegers, matching the CMIS getContentStream range parameters.
     */
    ContentStream getContentStream(String documentId, String streamId, BigInteger offset, BigInteger length);
	
	ContentStream getContentStream(RepositoryObject repositoryObject);
	
    String getBaseType(String objectId);

    TypeDefinition getTypeDefinition(String objectId);

	/**
	 * Both set-up methods declare IOException and JAXBException, as does loadObjectTypeDefinitions
	 * in ObjectTypeDefinitionService.
	 */
	void createRootRepositoryObject() throws IOException, JAXBException;

	void modelBootStrap() throws IOException, JAXBException;

	List<PropertyDefinition> getDefinitionsForType(String repositoryId);
	
	void createRepository(CmisRepositoryType crt);

	void deleteRepository(String repositoryId) throws IOException;

    /**
     * All lock and unlock methods take a ContentRefs argument; published and unpublished content
     * each have their own unlock method.
     */
    void lockContent(ContentRefs contentRefs);
	
    void unlockContent(ContentRefs contentRefs);

    void unlockPublishedContent(ContentRefs contentRefs);
    
	void unlockUnpublishedContent(ContentRefs contentRefs);

    RepositoryObject getObjectOfLatestVersion(String repositoryId, String objectId, IncludeRelationships includeRelationships);

    boolean isGeneratedContent(RepositoryObject ro);

    String createFolderTree(String folder);
    
    RepositoryObject getContentObjectData(String contentPath);
}
