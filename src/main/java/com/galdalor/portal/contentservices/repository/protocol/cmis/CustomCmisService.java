/*
 * Extends the OpenCMIS service contract with one extra operation that updates an object in a
 * folder from new properties and content.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.server.CmisService;

public interface CustomCmisService extends CmisService {
    /**
     * overwriteFlag is passed alongside the folder and object ids, properties and content stream.
     */
    void updateObject(String folderId, String objectId, Properties properties, ContentStream contentStream,
                      boolean overwriteFlag);
}
