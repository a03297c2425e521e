/*
 * Hibernate DAO for ContentRepository items that builds on the generic item handling of
 * ItemDaoImpl, supplying the entity class. It adds a lookup that finds a repository's context item
 * name from a repository id stored as a property-definition value, and turns Hibernate failures
 * into FoundationRuntimeException.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.integration.persistence.api.ContentRepositoryDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * ContentRepositoryDao implementation. 
 * </p>
 */
@Repository ( "contentRepositoryDao" )
public class ContentRepositoryDaoImpl extends ItemDaoImpl<ContentRepository> implements ContentRepositoryDao{

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentRepositoryDaoImpl.class);

    public ContentRepositoryDaoImpl() {
    }

    // Passes the query builder and session factory straight to ItemDaoImpl instead of relying on
    // injection.
    protected ContentRepositoryDaoImpl(final DynamicQueryBuilder pDynamicQueryBuilder, final SessionFactory pSessionFactory) {
        super(pDynamicQueryBuilder, pSessionFactory);
    }

    @Override
    public Class getItemClass() {
        return ContentRepository.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentRepositoryContextNameById(String repositoryId){

        try{
            // The id is matched against property-definition internal values, not the entity's
            // primary key. The WHERE on rpd means only repositories with a matching definition are
            // returned, and the query is marked cacheable so repeat lookups can use Hibernate's
            // query cache when it is enabled.
            Query query = getSession().createQuery("SELECT repo.contextItemName FROM ContentRepository repo " +
                    "LEFT JOIN repo.propertyDefinitions rpd " +
                    "WHERE rpd.value.internalValue = :repoId")
                    .setParameter("repoId",repositoryId)
                    .setCacheable(true);

            // Returns null when no repository matches; more than one match throws
            // NonUniqueResultException, a HibernateException that the catch below wraps.
            return (String) query.uniqueResult();
        }
        catch(HibernateException ex){
            // Logs the id and message, then wraps the exception so callers receive a
            // FoundationRuntimeException instead of a Hibernate type.
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_GET_REPOSITORY_BY_ID, repositoryId, ex.getMessage());
            throw  new FoundationRuntimeException(ex);
        }

    }
}
