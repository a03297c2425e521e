/*
 * Lists one page of a folder's children. getChildren loads the parent through the DAO and keeps
 * only children that are non-versionable or the latest version. It sorts those by the requested
 * order and returns the slice chosen by skip count and max items. The DAO is supplied through a
 * setter and must be set before getChildren is called.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.service.api.NavigationService;
import com.galdalor.portal.contentservices.util.FilterUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationServiceImpl implements NavigationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavigationServiceImpl.class);

    private ObjectDataDao objectDataDao;

    @Override
    public List<RepositoryObject> getChildren(String repositoryId, String folderId, Set<String> filters, String orderBy, Boolean includeAllowableActions, BigInteger maxItems, BigInteger skipCount) {
        RepositoryObject parent = objectDataDao.getObjectByObjectId(repositoryId, folderId);
        // An unknown folder id is treated as an error rather than producing an empty list.
        if (parent == null) {
            LOGGER.error("Folder with id = {} was not found while getting its children", folderId);
            throw new CmisObjectNotFoundException("Folder Not Found, folderId: " + folderId);
        }

        List<RepositoryObject> childrenList = new ArrayList<RepositoryObject>();
        List<RepositoryObject> children = new ArrayList<RepositoryObject>(parent.getChildren());
        if(children.size() > 0) {
            List<ObjectData> tempList = new ArrayList<ObjectData>();
            for(RepositoryObject child : children) {
                child.initializeProperties(filters, includeAllowableActions);
                    // Older versions of versionable types are left out of the listing.
                    if(isLatestVersionOrNonVersionable(child)){
                        tempList.add(child);
                    }
            }

            FilterUtil.sort(tempList, orderBy);

            // Paging is applied after sorting. Example: with a skip of 2, a limit of 3 and 4 kept
            // children, indices 2 and 3 are returned. A skip at or beyond the list size yields an
            // empty list.
            int skip = FilterUtil.skipCount(skipCount);
            if (skip < tempList.size()) {
                for (int i = skip; i < Math.min(skip + FilterUtil.maxItems(maxItems), tempList.size()); i++) {
                    RepositoryObject child = (RepositoryObject) tempList.get(i);
                    child.initializeProperties(filters, includeAllowableActions);
                    childrenList.add(child);
                }
            }
        }

        return childrenList;
    }
    /*
    returns true if:
    - objectTypeDefinition is not versionable (versionable flag is false or null)
    - it is the latest version (latest-version flag is true or null)
     */
    private boolean isLatestVersionOrNonVersionable(final RepositoryObject object){
        // Null flags count in favour of inclusion: a missing versionable flag is read as
        // non-versionable, and a missing latest-version flag is read as latest.
        return object.getObjectTypeDefinition().isVersionable() == null
                || !object.getObjectTypeDefinition().isVersionable()
                || object.isLatestVersion() == null
                || object.isLatestVersion();
    }

    public void setObjectDataDao(final ObjectDataDao objectDataDao) {
        this.objectDataDao = objectDataDao;
    }
}
