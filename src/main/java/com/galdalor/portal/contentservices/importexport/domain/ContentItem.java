package com.galdalor.portal.contentservices.importexport.domain;

import com.galdalor.portal.contentservices.importexport.domain.impl.ContentRelationships;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;

/**
 * One content object of a content bundle: its repository path, the entry of its content in the
 * bundle, its properties and the relationships it starts.
 */
public interface ContentItem {

    /**
     * @return the path of the object in the repository.
     */
    String getContentpath();

    /**
     * Makes the path (and the name and path properties) unique by appending a random suffix.
     */
    void generateContentpath();

    /**
     * @return the path of the content entry inside the bundle.
     */
    String getBundlepath();

    /**
     * @return a new stream over the content; the caller closes it.
     * @throws ContentItemException if the content cannot be read.
     */
    InputStream getContentStream();

    BigInteger getContentStreamLength();

    List<? extends ContentItemProperty> getProperties();

    ContentRelationships getContentRelationships();

    /**
     * @return true when the import created the object, false when it already existed.
     */
    boolean isNewObject();

    void setNewObject(boolean newObject);
}
