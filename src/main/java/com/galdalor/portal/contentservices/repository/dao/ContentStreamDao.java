package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.model.ObjectContent;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RenditionDataImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.chemistry.opencmis.commons.data.ContentStream;

/**
 * This interface adds functions to the ChemistryDao for content stream
 * persisting.
 */
public interface ContentStreamDao extends GenericDao<ObjectContent, Long> {
	/**
	 * Each create and update method returns a long value.
	 */
	long createContent(RepositoryObjectImpl pObject, ContentStream pContent);

	long updateContent(final RepositoryObject pObject, InputStream pContent);

	long createRenditionContent(RepositoryObjectImpl pObject, RenditionDataImpl pImpl,
			ContentStream pContent);

	void delete(RepositoryObjectImpl pObject) throws IOException;

	void delete(RenditionDataImpl pRenditionData) throws IOException;

	/**
	 * Callers own the returned stream and must close it.
	 */
	InputStream getInputStream(RepositoryObjectImpl pObject) throws IOException;

	InputStream getInputStream(RenditionDataImpl pRendition) throws IOException;

	/** @return the location of the root of the filesystem where the content is stored. */
	String getFsRootLocation();
}
