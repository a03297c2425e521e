/*
 * Data access for Link items, mainly finding links by the URL stored in their 'Url' or
 * 'generatedUrl' property definitions. SELECT_BY_URL is the shared base query: isUrlUnique narrows
 * it to exclude the link being checked, and getByUrl runs it as is. Both pass their results
 * through removeExternalLinks, so links flagged as external never count as URL matches.
 * getContextAsPerUrl builds on getByUrl to map a URL to its portal's context name. The remaining
 * methods are independent HQL lookups that wrap any HibernateException in
 * FoundationRuntimeException after logging it.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.NoUniqueItemFoundException;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.integration.persistence.api.LinkDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository("linkDao")
public class LinkDaoImpl extends ItemDaoImpl<Link> implements LinkDao {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(LinkDaoImpl.class);

    /**
     * Matches a link if any of its property definitions is named 'Url' or 'generatedUrl' with an
     * internal value equal to :urlValue. DISTINCT keeps a link that matches on both properties
     * from appearing twice. The WHERE clause is fully parenthesised so isUrlUnique can append an
     * AND condition that applies to the whole match.
     */
    private static final String SELECT_BY_URL =
            "SELECT DISTINCT entity FROM Link entity LEFT JOIN entity.propertyDefinitions definitions " +
            "WHERE (   (definitions.name = 'Url' " +
            "           AND definitions.value.internalValue =:urlValue) " +
            "      OR (definitions.name = 'generatedUrl' " +
            "           AND definitions.value.internalValue =:urlValue))"
                ;

    public LinkDaoImpl() {
    }

    /**
     * Hands the query builder and session factory straight to ItemDaoImpl; the no-arg constructor
     * above leaves them for the base class to obtain another way.
     */
    protected LinkDaoImpl(final DynamicQueryBuilder pDynamicQueryBuilder, final SessionFactory pSessionFactory) {
        super(pDynamicQueryBuilder, pSessionFactory);
    }

    @Override
    public Class getItemClass() {
        return Link.class;
    }

    @Override
    public boolean isUrlUnique(String dynamicUrl, Link link) {

        boolean unique = false;
        boolean pItemUUIDIsNull = false;
        // A link with no UUID text is treated as not yet stored, so there is no row of its own to
        // exclude and every match counts.
        if (!StringUtils.hasText(link.getUuid())) {
            pItemUUIDIsNull = true;
        }
        String queryString = SELECT_BY_URL;
        if (!pItemUUIDIsNull) {
            queryString += " AND NOT (entity.uuid = :uuid  OR ( entity.name = :name  AND entity.contextItemName = :contextItemName))";

        }
        Query query = getSession().createQuery(queryString)
                .setParameter("urlValue", dynamicUrl);
        // These parameters exist only in the appended clause, so they must be bound under exactly
        // the same condition that appended it.
        if (!pItemUUIDIsNull) {
            query.setParameter("uuid", link.getUuid())
                    .setParameter("contextItemName", link.getContextItemName())
                    .setParameter("name", link.getName());

        }
        query.setCacheable(true);

        List<Link> links = query.list();
        // External links are dropped after the query rather than in it, so they never make a URL
        // look taken.
        removeExternalLinks(links);

        if (links.size() == 0) {
            unique = true;
        }
        return unique;
    }

    @Override
    public Link getByUrl(String url) throws NoUniqueItemFoundException {
        Query query =  getSession().
                createQuery(SELECT_BY_URL).setParameter("urlValue", url);
        query.setCacheable(true);

        List<Link> links = query.list();
        removeExternalLinks(links);
        Link byUrl = null;
        if(!links.isEmpty()) {
            byUrl = links.get(0);
        }

        // The size check runs after external links were removed, so an external link sharing the
        // URL does not make the result ambiguous.
        if(links.size() > 1) {
            LOGGER.warn(LogEvents.WARN.DUPLICATE_URL_ENTRY, url);
            throw new NoUniqueItemFoundException("Multiple Links found with the same generated/friendly url:" + url);
        }
        return byUrl;
    }

    /**
     * List all Link nodes of the given portal which contain a generatedUrl property.
     */
    @Override
    public List<Link> getAllLinksWithGeneratedUrlProperty(String portalName){
        // Only links whose context is the given portal and that have a 'generatedUrl' property are
        // selected; properties with other names do not satisfy the join condition.
        try {
            String queryString = "SELECT link " +
                    "FROM Link link " +
                    "LEFT JOIN link.propertyDefinitions definitions " +
                    "WHERE  (definitions.name = 'generatedUrl' and link.contextItemName =:contextItemName)";
            Query query = getSession().createQuery(queryString).setParameter("contextItemName",portalName);
            query.setCacheable(true);

            return query.list();
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_LINK_NOT_FOUND_ALL_GENERATED_URL , portalName, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
    }

    /**
     * Get Portal Context item name using URl.
     *
     * @param pUrl
     * @return portal name
     */
    @Override
    public String getContextAsPerUrl(String pUrl) throws ItemNotFoundException {
        // getByUrl returns null when nothing matches, so an unknown URL ends in
        // ItemNotFoundException here.
        Link link = getByUrl(pUrl);
        // getByUrl's NoUniqueItemFoundException is not caught here and reaches the caller
        // unchanged.
        if (link == null) {
            throw new ItemNotFoundException("No Link found with the generated/friendly url:" + pUrl);
        }
        return link.getContextItemName();
    }

    /**
     * 
     * Return list of links for the given uuids.
     * 
     * @param {@link List} pUuidList Uuid of the links
     * 
     * @return {@link List} of the links respect to the given Uuids, empty list if not found
     *         anything.
     */
    @Override
    public List<Link> getLinksForUuids(List<String> pUuidList) {
        try {
            // Both collections are fetch-joined, so each link comes back already holding its
            // property definitions and tags.
            String queryString =
                    new StringBuilder("SELECT link ").append("FROM ")
                            .append(getItemClass().getSimpleName()).append(" link ").append("LEFT JOIN FETCH link.propertyDefinitions ")
                            .append("LEFT JOIN FETCH link.itemTags ").append("WHERE link.uuid in (:uuids)").toString();
            Query query = getSession().createQuery(queryString).setParameterList("uuids", pUuidList);
            // The fetch joins produce one row per property and tag combination;
            // DISTINCT_ROOT_ENTITY collapses these rows back to a single Link each.
            query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            query.setCacheable(true);
            @SuppressWarnings("unchecked")
            List<Link> items = query.list();
            // keep only actual Link instances from the result
            List<Link> retLinks = new ArrayList<Link>();
            for (Link item : items) {
                if(item instanceof Link)
                    retLinks.add(item);
            }
            return retLinks;
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_LINK_NOT_FOUND_LINKS_FOR_UUIDS , e.getMessage());
            throw new FoundationRuntimeException(e);
        }
    }


    @Override
    public List<Link> getLinksForUuids(List<String> pUuidList, int offset, int limit) {
        try {
            String strQuery = "select distinct link from Link link "
                    + " left join link.propertyDefinitions  props "
                    + " where link.uuid in (:uuids) "
                    + " order by link.lastModifiedTimestamp desc";
            Query query = getSession().createQuery(strQuery);
            query.setParameterList("uuids", pUuidList);
            query.setFirstResult(offset);
            query.setMaxResults(limit);
            @SuppressWarnings("unchecked")
            List<Link> items = query.list();

            return new ItemList<Link>(items);
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_LINK_NOT_FOUND_LINKS_FOR_UUIDS , e.getMessage());
            throw new FoundationRuntimeException(e);
        }
    }

    @Override
    public List<Link> getLinksReferringTo(String uuid) {
        try {
            String queryString =
                    "SELECT link FROM Link link LEFT JOIN link.propertyDefinitions definitions "
                        + "LEFT JOIN FETCH link.itemTags WHERE definitions.name='ItemRef' AND definitions.value.internalValue =:uuid";
            Query query = getSession().createQuery(queryString).setParameter("uuid", uuid);
            query.setCacheable(true);

            @SuppressWarnings("unchecked")
            List<Link> links = query.list();

            return links;
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_LINK_NOT_FOUND_LINKS_REFERENCING_TO_UUID, uuid , e.getMessage());
            throw new FoundationRuntimeException(e);
        }
    }

    /**
     * Filters the given list in place through its iterator, so callers keep using the same list
     * afterwards. The list must support removal.
     */
    private void removeExternalLinks(List<Link> links) {
        Iterator<Link> iterator = links.iterator();
        while (iterator.hasNext()) {
            Link next = iterator.next();
            if (next.isExternalLink()) {
                iterator.remove();
            }
        }
    }
}
