/*
 * Stores and removes DeletedPageItem records, which refer to a page through its UUID string.
 * Single items are persisted or deleted through the current session, and lookups by page or by
 * item UUID use cacheable HQL queries. Two bulk HQL deletes clear every record for one page, or
 * for every page whose contextItemName equals a portal name.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.publishing.DeletedPageItem;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Implementation of the DeletedPageItemDao
 * </p>
 */
@Repository("deletedPageItemDao")
public class DeletedPageItemDaoImpl extends AbstractDao implements DeletedPageItemDao {

    /**
     * Setter injection picks the bean named "sessionFactory" and stores it in AbstractDao for
     * getSession.
     */
    @Autowired
    @Qualifier("sessionFactory")
    public void setHibernateSessionFactory(SessionFactory sessionFactory) {
        super.setSessionFactory(sessionFactory);
    }

    @Override
    public DeletedPageItem create(DeletedPageItem pDeletedPageItem) {
        // The same instance is returned after being attached to the session.
        getSession().persist(pDeletedPageItem);
        return pDeletedPageItem;
    }


    @Override
    public void delete(DeletedPageItem pDeletedPageItem) {
        getSession().delete(pDeletedPageItem);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<DeletedPageItem> getList(Page pPage) {
        String queryString = "select deletedPageItem from DeletedPageItem deletedPageItem where " +
                "deletedPageItem.pageUuid = :pageUuid";

        Query query = getSession().createQuery(queryString).setParameter("pageUuid", pPage.getUuid());
        // Cacheable so repeated lookups for the same page can be served from Hibernate's query
        // cache when it is enabled.
        query.setCacheable(true);

        return query.list();
    }

    @Override
    public DeletedPageItem getByUuid(String uuid) {
        String queryString = "select deletedPageItem from DeletedPageItem deletedPageItem where deletedPageItem.uuid = :uuid";

        Query query = getSession().createQuery(queryString).setParameter("uuid", uuid);
        query.setCacheable(true);

        // Returns null when no item has this UUID; more than one match throws
        // NonUniqueResultException.
        return (DeletedPageItem) query.uniqueResult();
    }

    @Override
    public void removeAllReferencedByParentPage(Page pPage) {
        String deleteSql = "delete from DeletedPageItem deletedPageItem where deletedPageItem.pageUuid = :pageUuid";

        Query query = getSession().createQuery(deleteSql).setParameter("pageUuid", pPage.getUuid());
        // A bulk HQL delete runs directly in the database, so DeletedPageItem instances already
        // loaded in this session are not updated by it.
        query.executeUpdate();
    }

    @Override
    public void removeAllOrphanedReferencesForPortal(String pPortalName) {
        // The subquery selects the UUIDs of all pages in the named portal, so every deleted-item
        // record tied to any of those pages is removed in one statement.
        String deleteSql = "delete from DeletedPageItem dpid where dpid.pageUuid in " +
                "( select p.uuid from Page p where p.contextItemName = :portalName)";

        Query query = getSession().createQuery(deleteSql).setParameter("portalName", pPortalName);
        query.executeUpdate();
    }
}
