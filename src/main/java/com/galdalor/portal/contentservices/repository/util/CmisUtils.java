package com.galdalor.portal.contentservices.repository.util;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;

import java.io.InputStream;
import java.math.BigInteger;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.commons.lang3.StringUtils;

public class CmisUtils {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(CmisUtils.class);

    /**
     * Creates {@link ContentStreamImpl} from {@link RepositoryObject} and {@link InputStream}
     *
     * @param existingDocument is the current version of the document
     * @param inputStream      is the new content of the document
     * @return {@link ContentStreamImpl} with {@link InputStream}
     */
    public static ContentStream createContentStream(RepositoryObject existingDocument, InputStream inputStream) {
        ContentStream contentStream = new ContentStreamImpl();

        return getContentStreamWithChangedStream(existingDocument, inputStream, contentStream);
    }

    public static ContentStream getContentStreamWithChangedStream(RepositoryObject existingDocument,
            InputStream inputStream, ContentStream contentStream) {
        // The cast assumes the caller passed a ContentStreamImpl; any other ContentStream
        // implementation throws ClassCastException here.
        ContentStreamImpl innerStream = (ContentStreamImpl) contentStream;

        innerStream.setStream(inputStream);
        innerStream.setFileName(existingDocument.getName());

        // retrieve current mime-type from a document and set it to a new ContentStream
        String mimeType = (String) ((PropertyData) existingDocument.getProperties()
                .getProperties()
                .get(PropertyIds.CONTENT_STREAM_MIME_TYPE))
                .getFirstValue();

        // Like the mime type above, this expects the property to be present and to hold a
        // BigInteger; a missing property gives a NullPointerException and another numeric type a
        // ClassCastException.
        BigInteger size = (BigInteger) ((PropertyData) existingDocument.getProperties()
                .getProperties()
                .get(PropertyIds.CONTENT_STREAM_LENGTH))
                .getFirstValue();

        innerStream.setMimeType(mimeType);
        innerStream.setLength(size);

        // The same instance that was passed in is returned, now changed, so callers can use either
        // reference.
        return contentStream;
    }

    /**
     * Returns the parent of the object.
     * Falls back to the parent id property if there is no direct parent; returns null if none is found.
     */
    public static RepositoryObject getParent(RepositoryObject object, ObjectDataDao objectDataDao) {
        RepositoryObject parent = object.getParent();
        if (parent == null) {
            // object does not have a direct parent:
            // Try to get parent from parent id property
            ContentPropertyData parentIdProp = ((RepositoryObjectImpl) object).getProperty(PropertyIds.PARENT_ID);
            if (parentIdProp != null) {
                String parentObjectId = parentIdProp.getValue();
                // A blank id is treated like a missing one, so null is returned without a lookup,
                // and also without the debug message.
                if (StringUtils.isNotBlank(parentObjectId)) {
                    // The parent is looked up in the object's own repository.
                    parent = objectDataDao.getObjectByObjectId(object.getRepositoryId(), parentObjectId);
                }
            } else {
                LOGGER.debug("Parent ID is not specified for the object: " + object);
            }
        }
        return parent;
    }
}
