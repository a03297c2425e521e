/*
 * Looks up PublishRequest entities with HQL on the Hibernate session inherited from AbstractDao,
 * whose session factory the constructor sets. getByUUID returns one request or throws
 * ItemNotFoundException. getPublishRequestsByContentItemRef finds the other requests in the same
 * work package that reference the given request's source content item. Both methods reject bad
 * input with IllegalArgumentException, and both log any HibernateException with an error event
 * before rethrowing it.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.persistence.PublishRequestDao;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 *
 * Implementation of PublishRequestDao
 *
 *
 */

@Repository("publishRequestDao")
public class PublishRequestDaoImpl extends AbstractDao implements PublishRequestDao {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PublishRequestDaoImpl.class);

    /**
     * Spring injects the session factory here and hands it to AbstractDao.
     */
    @Autowired
    public PublishRequestDaoImpl(final SessionFactory pSessionFactory) {
        setSessionFactory(pSessionFactory);
    }

    /**
     * hasText rejects null, empty and blank uuids. The query is marked cacheable in Hibernate's
     * query cache. The not-found ItemNotFoundException is not a HibernateException, so it passes
     * through the catch without a second log entry.
     */
    @Override
    public PublishRequest getByUUID(final String uuid) throws ItemNotFoundException {
        try {
            if (!StringUtils.hasText(uuid)) {
                LOGGER.error(LogEvents.ERROR.GETTING_PUBLISHING_REQUEST_BY_UUID_MISSING_UUID);
                throw new IllegalArgumentException("Publish Request UID cannot be empty or null");
            }

            final String hqlQuery = "SELECT publishRequest FROM PublishRequest publishRequest "
                + "WHERE publishRequest.uuid = :uuid ";

            final Query query = getSession().createQuery(hqlQuery);
            query.setParameter("uuid", uuid);
            query.setCacheable(true);

            // uniqueResult throws NonUniqueResultException, a HibernateException, if more than one
            // row matches; the catch logs it and rethrows it.
            if (query.uniqueResult() == null) {
                LOGGER.error(LogEvents.ERROR.GETTING_PUBLISHING_REQUEST_BY_UUID_NOT_FOUND, uuid);
                throw new ItemNotFoundException("No PublishRequest found with uuid: " + uuid);
            }

            return (PublishRequest) query.uniqueResult();
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.GET_PUBLISH_REQUEST_UUID_ERROR, uuid, he.getMessage());
            throw he;
        }
    }

    /**
     * Get the publish request objects for content references.
     *
     * @param publishRequest the publish request object
     *
     * @return a list of publish request object by content reference
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<PublishRequest> getPublishRequestsByContentItemRef(final PublishRequest publishRequest) {

        // The item name of the source item reference is matched against contentItemRefs.itemName
        // in the query below.
        final WorkPackage workPackage = publishRequest.getWorkPackage();
        final String contentItemRefUUID = publishRequest.getSourceItemReference().getItemName();

        try {

            if (!StringUtils.hasText(contentItemRefUUID)) {
                LOGGER.error(LogEvents.ERROR.PUBLISHING_REQUEST_UUID_IS_EMPTY);

                throw new IllegalArgumentException("Content Item Reference UUID cannot be empty or null");
            }

            if (workPackage == null) {
                LOGGER.error(LogEvents.ERROR.GETTING_PUBLISH_REQUEST_WORKPACKAGE_IS_NULL);

                throw new IllegalArgumentException("Workpackage cannot be null");
            }

            // The inner join keeps only requests that have a content item ref with that item name.
            // Excluding the caller's own publishRequestId means the given request never appears in
            // its own result.
            final String sqlQuery = "SELECT publishRequest FROM PublishRequest publishRequest INNER JOIN publishRequest"
                + ".contentItemRefs contentItemRef WHERE publishRequest.workPackage.workPackageId = :workpackage_id AND "
                + "contentItemRef.itemName = :content_UUID AND publishRequest.publishRequestId != :publish_request_id";

            final Query query = getSession().createQuery(sqlQuery);
            query.setParameter("content_UUID", contentItemRefUUID);
            query.setParameter("workpackage_id", workPackage.getWorkPackageId());
            query.setParameter("publish_request_id", publishRequest.getPublishRequestId());

            // Returns an empty list, not an exception, when no other request in the work package
            // references the item.
            return query.list();
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.GETTING_PUBLISH_REQUESTS_FROM_WORKPACKAGE_FAILED, he.getMessage());
            throw he;
        }
    }
}
