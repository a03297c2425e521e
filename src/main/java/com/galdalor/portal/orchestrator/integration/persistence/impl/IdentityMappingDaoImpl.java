/*
 * Reads and stores IdentityMapping rows through Hibernate, using the session that the AbstractDao
 * base class provides from the injected SessionFactory. A lookup finds the single mapping for a
 * source identity within a target context. Saving persists a new mapping. Both methods log a
 * Hibernate failure with the identity and context involved, then rethrow the original exception
 * unchanged.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.domain.IdentityMapping;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.persistence.IdentityMappingDao;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 
 * Default implementation of IdentityMappingDao.
 * 
 * 
 */
@Repository("identityMappingDao")
public class IdentityMappingDaoImpl extends AbstractDao implements
        IdentityMappingDao {
    private static final StrictLogger LOGGER = LoggerFactory.OT
            .logger(IdentityMappingDaoImpl.class);

    /**
     * Constructs the database access object with required dependencies.
     * 
     * @param pSessionFactory the session factory.
     */
    @Autowired
    public IdentityMappingDaoImpl(SessionFactory pSessionFactory) {
        setSessionFactory(pSessionFactory);
    }

    @Override
    public IdentityMapping getIdentityMappingForIdentity(String pSourceIdentity,
            String pTargetContext) {
        try {
            // Named parameters bind both values, so neither value is concatenated into the HQL.
            String hqlQuery = "SELECT identityMapping FROM "
                    + " IdentityMapping identityMapping WHERE "
                    + "identityMapping.sourceIdentity = :sourceIdentity AND "
                    + "  identityMapping.targetContext = :targetContext";

            Query query = getSession().createQuery(hqlQuery);
            query.setParameter("sourceIdentity", pSourceIdentity);
            query.setParameter("targetContext", pTargetContext);
            // Marks the query cacheable, so repeated lookups of the same pair can be answered from
            // Hibernate's query cache when that cache is enabled.
            query.setCacheable(true);

            // uniqueResult returns null when nothing matches and throws a HibernateException when
            // more than one row matches, which the catch below logs and rethrows.
            IdentityMapping mapping = (IdentityMapping) query.uniqueResult();
            if (mapping == null) {
                LOGGER.debug("No identity mapping was found for identity {} and context {}", pSourceIdentity, pTargetContext);
            } else {
                LOGGER.debug("Identity mapping was found for identity {} and context {}", pSourceIdentity, pTargetContext);
            }
            return mapping;
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_IDENTITY_MAPPING, pSourceIdentity, pTargetContext, he.getMessage());
            throw he;
        }
    }

    @Override
    public IdentityMapping save(IdentityMapping pIdentityMapping) {
        try {
            // persist makes the passed instance managed rather than copying it, so the same object
            // is returned and any generated identifier is set on it.
            getSession().persist(pIdentityMapping);
            return pIdentityMapping;

        } catch (HibernateException he) {
            // The null check lets the failure be logged even when a null mapping was passed, with
            // both values logged as null.
            if (LOGGER.isErrorEnabled()) {
                String sourceId = null;
                String targetContext = null;
                if (pIdentityMapping != null) {
                    sourceId = pIdentityMapping.getSourceIdentity();
                    targetContext = pIdentityMapping.getTargetContext();
                }
                LOGGER.error(LogEvents.ERROR.COULD_NOT_SAVE_IDENTITY_MAPPING, sourceId, targetContext, he.getMessage());
            }
            throw he;
        }
    }
}
