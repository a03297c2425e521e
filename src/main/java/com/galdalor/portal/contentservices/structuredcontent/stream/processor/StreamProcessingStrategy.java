/*
 * Joins the reference parser contract with awareness of a repository helper context, so one
 * strategy both parses stream references and receives its repository context.
 */
package com.galdalor.portal.contentservices.structuredcontent.stream.processor;

import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryContextAware;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParserStrategy;

public interface StreamProcessingStrategy extends ReferenceParserStrategy,RepositoryContextAware<RepositoryHelperContext> {

}
