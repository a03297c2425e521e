package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.util.List;

/**
 * ObjectDataDao manages objects persisted in the repository.
 */
public interface ObjectDataDao extends GenericDao<RepositoryObject, Long> {
	/**
	 * @return an object or null if not found.
	 */
	RepositoryObject getObjectByObjectId(String repositoryId, String objectId);

	/**
	 * Looks an object up by its id alone, without a repository id.
	 */
	RepositoryObject getObjectByObjectId(String objectId);

	/**
     * retrieve a version of an object specified by object and version label
     * 
     * @param pObjectId the object ID
     * @param pVersionLabel the version label
     * @return the object data or null if none found
     */
    RepositoryObject getObjectVersion(String repositoryId, String pObjectId, String pVersionLabel);

	/**
	 * @return the object specified by pPath or if it does not match, then not. The path can consist of multiple
	 * elements, and the hierarchy is split by forward slash. The leading and trailing forward slashes are ignored if
	 * specified.
	 */
	RepositoryObject findByPath(String pRepositoryId, String pPath);

	/**
	 * @return all RepositoryObjects. If it doesn't find any it returns an empty list.
	 */
	List<RepositoryObject> findAll(String pRepositoryId);

	/**
	 * Finds an object by version series Id, but returns all versions in ascending order.
	 * 
	 * @param pRepositoryId	the repository identifier
	 * @param pVersionSeriesId the version series identifier
	 * @return A list of objects that are versions of the object pVersionSeriesId
	 */
	List<RepositoryObject> findByVersionSeriesId(String pRepositoryId, String pVersionSeriesId);

	/**
	 * Updates the object within the given repository.
	 */
	void update(RepositoryObject pObject, String pRepositoryId);

	/**
	 * Delete all repository object on {@code pRepositoryDefinition}. <b>Note</b>: This should only be called before the
	 * {@code pRepositoryDefinition} is deleted. As the caller is explicitly deleting the definition.
	 * 
	 */
	void deleteRepositoryObject(RepositoryDefinition pRepositoryDefinition);

	/**
	 * Finds an object with path Name {@code pPathName} at version {@code pVersionLabel}
	 */
    RepositoryObject findByPathAtVersion(String pRepositoryId, String pPathName, String pVersionLabel);

	/**
	 * Return the actual object tied to the latest version as equated to how it is communicated in the cmis spec on the
	 * outside.
	 * 
	 * @param pVersionSeriesId
	 *            the identifier to query on.
	 * @return null if none found, otherwise the matching entity.
	 */
	RepositoryObject findLatestFromVersionSeriesId(String pVersionSeriesId);

	/**
	 * checks whether object with a given object id exists in repository
	 *
	 * @param objectId the object id
	 * @return if the object exists returns true. False otherwise.
	 */
	boolean isObjectExists(String repositoryId, String objectId);

}
