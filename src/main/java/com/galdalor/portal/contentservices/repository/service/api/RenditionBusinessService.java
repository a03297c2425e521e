/*
 * Declares rendition operations: reading a rendition content stream, listing RenditionData with a
 * filter string and BigInteger paging, and creating, updating or deleting a rendition from
 * OpenCMIS ObjectData with a RenditionService passed in on each call. deleteAllRenditions takes no
 * arguments, so no repository limits it.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.rendition.service.RenditionService;

import java.math.BigInteger;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;

public interface RenditionBusinessService {
    ContentStream getRenditionContentStream(String repositoryId, String objectId);

    List<RenditionData> getRenditions(String repositoryId, String objectId, String filter, BigInteger maxItems,
                                      BigInteger skipCount);

    void setRenditionPath(RepositoryObject repositoryObject);

    void updateRendition(String repositoryId, RenditionService renditionService, ObjectData objectData);

    void createRendition(String repositoryId, RenditionService renditionService, ObjectData objectData);

    void deleteRendition(String repositoryId, RenditionService renditionService, ObjectData objectDataImpl);

    void deleteAllRenditions();
}
