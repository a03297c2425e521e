package com.galdalor.portal.contentservices.structuredcontent.context;

import com.galdalor.portal.contentservices.structuredcontent.util.ContentStreamHelper;
import com.galdalor.portal.contentservices.structuredcontent.util.ReferenceHelper;
import com.galdalor.portal.contentservices.structuredcontent.util.RelationshipHelper;

/**
 * {@code RepositoryContext} iteration that gives access to the {@code ReferenceHelper},
 * {@code RelationshipHelper} and {@code ContentStreamHelper}.
 */
public interface RepositoryHelperContext extends RepositoryContext {

	/**
	 * Retrieves the reference helper
	 * @return the reference helper
	 */
	ReferenceHelper getReferenceHelper();
	
	/**
	 * Retrieves the relationship helper
	 * @return the relationship helper
	 */
	RelationshipHelper getRelationshipHelper();
	
	/**
	 * Retrieves the content stream helper
	 * @return the content stream helper
	 */
	ContentStreamHelper getContentStreamHelper();
}
