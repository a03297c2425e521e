/*
 * Lists the children of a folder, one page at a time. getChildren loads the folder through the
 * object data DAO, copies its children and initializes each child's properties. It keeps only
 * children that are the latest version or not versionable, sorts them by the orderBy clause and
 * then slices out the page given by skipCount and maxItems. The DAO arrives through a setter and
 * must be set before the first call.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.service.api.NavigationService;
import com.galdalor.portal.contentservices.util.FilterUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

public class NavigationServiceImpl implements NavigationService {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(NavigationServiceImpl.class);

    private ObjectDataDao objectDataDao;

    public void setObjectDataDao(ObjectDataDao objectDataDao) {
        this.objectDataDao = objectDataDao;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galdalor.portal.contentservices.repository.service.api.NavigationService#getChildren(java.lang.String,
     * java.lang.String, java.util.Set, java.lang.String, java.lang.Boolean, java.math.BigInteger, java.math.BigInteger)
     */
    @Override
    public List<RepositoryObject> getChildren(String repositoryId, String folderId, Set<String> filters, String orderBy,
        Boolean includeAllowableActions, BigInteger maxItems, BigInteger skipCount) {
        // A missing folder is logged and surfaces as a CMIS not-found error instead of an empty
        // list.
        RepositoryObject parent = objectDataDao.getObjectByObjectId(repositoryId, folderId);
        if (parent == null) {
            LOGGER.error(LogEvents.ERROR.FOLDER_NOT_FOUND_WHILE_GETTING_CHILDREN, folderId);
            throw new CmisObjectNotFoundException("Folder Not Found, folderId: " + folderId);
        }

        List<RepositoryObject> childrenList = new ArrayList<RepositoryObject>();

        List<RepositoryObject> children = new ArrayList<RepositoryObject>(parent.getChildren());
        // A folder with no children skips the loop entirely and yields an empty list.
        if (children.size() > 0) {
            List<ObjectData> tempList = new ArrayList<ObjectData>();
            for (RepositoryObject child : children) {
                child.initializeProperties(filters, includeAllowableActions);
                // Version filtering and sorting run before paging, so skipCount and maxItems count
                // only the children that survive the filter, in sorted order.
                if (isLatestVersionOrNonversionable(child)) {
                    tempList.add(child);
                }
            }
            FilterUtil.sort(tempList, orderBy);

            int skip = FilterUtil.skipCount(skipCount);
            // Example: with 10 kept children, skipCount 4 and maxItems 3, indices 4 to 6 are
            // returned. With skipCount 10 or more the result is empty.
            if (skip < tempList.size()) {
                // Math.min stops at the end of the list when skip plus max reaches past it.
                for (int i = skip; i < Math.min(skip + FilterUtil.maxItems(maxItems), tempList.size()); i++) {
                    RepositoryObject child = (RepositoryObject) tempList.get(i);
                    child.initializeProperties(filters, includeAllowableActions);
                    childrenList.add(child);
                }
            }
        }

        return childrenList;
    }

    /**
     * Unknown flags count in the object's favour. The only combination dropped is a versionable
     * flag of true together with a latest-version flag of false.
     */
    private boolean isLatestVersionOrNonversionable(RepositoryObject object) {
        return object.getObjectTypeDefinition().isVersionable() == null
            || !object.getObjectTypeDefinition().isVersionable() || object.isLatestVersion() == null
            || object.isLatestVersion();
    }
}
