/*
 * Adds lookups of content renditions by object id to the generic CRUD operations, either one
 * rendition by its rendition id or all of them.
 */
package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.model.ContentRendition;

import java.util.List;

/**
 * Deals with document renditions.
 */
public interface RenditionDao extends GenericDao<ContentRendition, Long> {

	ContentRendition getRendition(String pObjectId, String pRenditionId);

	List<ContentRendition> getRenditions(String pObjectId);

}
