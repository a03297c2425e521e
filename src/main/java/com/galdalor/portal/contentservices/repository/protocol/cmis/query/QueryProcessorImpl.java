/*
 * Parses a CMIS statement with QueryUtilStrict, resolving types through the type definition
 * service, then passes the parsed result to a HibernateQueryBuilderImpl that writes the HQL. The
 * repository-scoped overload gives the builder a repository filter; the other builds one for all
 * repositories. Both cache their result, so a repeated statement and flag is not parsed again.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.query;

import com.galdalor.portal.contentservices.repository.service.ContentServiceException;
import com.galdalor.portal.contentservices.repository.service.ObjectTypeDefinitionService;

import org.antlr.runtime.RecognitionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.server.support.query.QueryUtilStrict;
import org.springframework.cache.annotation.Cacheable;

public class QueryProcessorImpl implements QueryProcessor {

    private ObjectTypeDefinitionService objectTypeDefinitionService;

    public QueryProcessorImpl(ObjectTypeDefinitionService objectTypeDefinitionService) {
        this.objectTypeDefinitionService = objectTypeDefinitionService;
    }

    /**
     * The key includes the repository, the statement and the flag, so the same statement against
     * two repositories is cached twice.
     */
    @Override
    @Cacheable(value = "QueryProcessorImpl", key = "{#repositoryId, #statement, #showAllVersions}")
    public Query createQuery(String repositoryId, String statement, Boolean showAllVersions)
            throws CmisInvalidArgumentException {
        // A new builder per call takes the type definition list as it is at call time for the
        // subtype expansion.
        QueryBuilder builder = HibernateQueryBuilderImpl.create(repositoryId,
                objectTypeDefinitionService.getTypeDefinitionList());
        return create(builder, statement, showAllVersions);
    }

    /**
     * Shares the cache name with the other overload; its two-part key keeps entries apart from the
     * three-part repository keys.
     */
    @Override
    @Cacheable(value = "QueryProcessorImpl", key = "{#statement, #showAllVersions}")
    public Query createQuery(String statement, Boolean showAllVersions) throws CmisInvalidArgumentException {
        QueryBuilder builder = HibernateQueryBuilderImpl
                .createForAllRepositories(objectTypeDefinitionService.getTypeDefinitionList());
        return create(builder, statement, showAllVersions);
    }

    private Query create(QueryBuilder builder, String statement, Boolean showAllVersions)
            throws CmisInvalidArgumentException {
        QueryUtilStrict queryUtil = new QueryUtilStrict(statement, objectTypeDefinitionService, null);
        try {
            // A parse failure surfaces as ContentServiceException with message Invalid query, not
            // as the declared CmisInvalidArgumentException.
            queryUtil.processStatement();
        } catch (RecognitionException e) {
            throw new ContentServiceException("Invalid query", e);
        }
        return builder.generateQuery(queryUtil, showAllVersions);
    }

}
