/*
 * Repository info whose root folder id can be assigned after construction.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis;

import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;

public interface DynamicRepositoryInfo extends RepositoryInfo {

	void setRootFolder(String rootFolderId);
	
}
