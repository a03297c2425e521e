/*
 * Implements the Solr read operations with HQL queries on the current Hibernate session. getItems
 * loads a page of items and gives each container a LastModifiedItem summary. That summary comes
 * from setLastModifiedItem, which uses the recursive findLastModifiedChild to find the newest item
 * in the container's tree. The repository and link lookups wrap any HibernateException in
 * FoundationRuntimeException. They raise ItemNotFoundException when no row matches.
 */
package com.galdalor.portal.manager.solr.dao.impl;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.adapter.LastModifiedItem;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.integration.persistence.hibernate.AbstractDao;
import com.galdalor.portal.manager.solr.dao.SolrSearchDao;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository("solrSearchDao")
public class SolrSearchDaoImpl extends AbstractDao implements SolrSearchDao {

	/**
	 * Spring injects the bean qualified "sessionFactory" into AbstractDao, which getSession()
	 * later uses.
	 */
	@Autowired
	@Qualifier("sessionFactory")
	public void setHibernateSessionFactory(final SessionFactory sessionFactory) {
		super.setSessionFactory(sessionFactory);
	}

	@Override
	public int countItems(String portalName, String discriminator) {
		// discriminator is pasted into the HQL as the entity name, so it must name a mapped
		// entity. A blank portalName (null, empty or whitespace) counts every item whose
		// contextItemName is not the literal '[BBHOST]'.
		final String strQuery = "select count(item.id) from " + discriminator + " item"
				+ (StringUtils.isNotBlank(portalName) ? 
						" where item.contextItemName=:contextItemName"
						: " where item.contextItemName!='[BBHOST]'");
		Query query = getSession().createQuery(strQuery);
		
		// The named parameter exists only in the portal branch of the query, so it is bound only
		// under the same isNotBlank test.
		if (StringUtils.isNotBlank(portalName)) {
			query.setParameter("contextItemName", portalName);
		}
		// A count query always yields one row, returned as a Number and narrowed to int.
		return ((Number) query.uniqueResult()).intValue();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Item> getItems(String portalName, String discriminator, int offset, int limit) {
		// Fetch-joining both collections repeats an item once per joined row, and distinct
		// collapses those repeats. Ordering by id keeps pages stable between calls: offset 0 and
		// limit 50, then offset 50.
		final String strQuery = "select distinct item from " + discriminator + " item"
		        + "                LEFT JOIN FETCH item.propertyDefinitions "
				+ "                LEFT JOIN FETCH item.itemTags" 
				+ (StringUtils.isNotBlank(portalName) ?
				" where item.contextItemName=:contextItemName"
				: " where item.contextItemName!='[BBHOST]'")
				+ "       order by item.id asc";

		Query query = getSession().createQuery(strQuery);

		if (StringUtils.isNotBlank(portalName)) {
			query.setParameter("contextItemName", portalName);
		}
		query.setCacheable(true);

		// With collection fetch joins, Hibernate applies this offset and limit in memory after
		// loading the rows, not in SQL.
		query.setFirstResult(offset);
		query.setMaxResults(limit);

		List<Item> list = query.list();
		// Every returned item passes through setLastModifiedItem, which only changes BaseContainer
		// instances.
		for (Item item : list) {
			setLastModifiedItem(item);
		}

		return list;
	}

	@Override
	public String getUsernameById(Long userId) {
		// Session.get returns null when no User has this id, and the method then returns null.
		User user = (User) getSession().get(User.class, userId);
		if (user != null) {
			return user.getUsername();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ContentRepository getPortalContentRepository(String portalName) throws ItemNotFoundException {
		ContentRepository item = null;
		try {
			// Looks for the repository named "portalRepository" in the given context, fetching its
			// properties and tags in the same query.
			String queryStr = new StringBuilder().append("SELECT item FROM ")
					.append(ContentRepository.class.getSimpleName())
					.append(" item ")
					.append("LEFT JOIN FETCH item.propertyDefinitions LEFT JOIN FETCH item.itemTags")
					.append(" where item.contextItemName = :contextItemName and item.name = :name").toString();
			// The result is cached in the "queryByNaturalIdCache" region. More than one distinct
			// match makes uniqueResult throw a HibernateException, which is wrapped below.
			Query query = getSession().createQuery(queryStr).setParameter("contextItemName", portalName)
					.setParameter("name", "portalRepository").setCacheRegion("queryByNaturalIdCache")
					.setCacheable(true);
			item = (ContentRepository) query.uniqueResult();
		} catch (HibernateException ex) {
			throw new FoundationRuntimeException(ex);
		}
		if (item == null) {
			throw new ItemNotFoundException(
					"ContentRepository portalRepository not found for context: " + portalName);
		}

		return item;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ContentRepository getContentRepository(String repositoryId) throws ItemNotFoundException {
		ContentRepository item = null;
		try {
			// The plain join alias prop filters on a property value. The separate fetch join loads
			// the repository's full propertyDefinitions collection, so that collection is not cut
			// down to the matching property. Unlike the portal lookup, this query is not
			// cacheable.
			String queryStr = new StringBuilder().append("SELECT item FROM ")
					.append(ContentRepository.class.getSimpleName()).append(" item ")
					.append("LEFT JOIN item.propertyDefinitions prop LEFT JOIN FETCH item.propertyDefinitions ")
					.append("where prop.value.internalValue = :repositoryId and item.name = :name").toString();
			Query query = getSession().createQuery(queryStr).setParameter("repositoryId", repositoryId)
					.setParameter("name", "portalRepository");
			item = (ContentRepository) query.uniqueResult();
		} catch (HibernateException ex) {
			throw new FoundationRuntimeException(ex);
		}

		if (item == null) {
			throw new ItemNotFoundException(
					"ContentRepository portalRepository not found for UUID: " + repositoryId);
		}

		return item;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Link getMasterPageLink(String uuid) throws ItemNotFoundException {
		List<Link> list = null;
		try {
			// Selects links that have an 'ItemRef' property whose value equals uuid, fetching
			// their tags.
			final String queryString = "SELECT link FROM Link link LEFT JOIN link.propertyDefinitions definitions "
					+ "LEFT JOIN FETCH link.itemTags WHERE definitions.name='ItemRef' AND definitions.value.internalValue =:uuid";
			Query query = getSession().createQuery(queryString).setParameter("uuid", uuid);
			query.setCacheable(true);
			list = query.list();
		} catch (HibernateException e) {
			throw new FoundationRuntimeException(e);
		}
		// Several links may reference the same uuid, and only the first in list order is returned.
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}

		throw new ItemNotFoundException("Link for MP with UUID= " + uuid + " not found");
	}

	/**
	 * A container's summary comes from itself or its newest descendant, whichever is later.
	 * Because after() is strict, a tie goes to the descendant. For example, a container at 10:00
	 * with a child also at 10:00 records the child.
	 */
	private void setLastModifiedItem(Item pItemNode) {
		if (pItemNode instanceof BaseContainer) {
			BaseContainer baseContainer = (BaseContainer) pItemNode;
			List<Item> children = baseContainer.getChildren();
			Item lastModifiedItem;
			if (children != null && !children.isEmpty()) {
				Item lastModifiedChild = findLastModifiedChild(children);
				if (pItemNode.getLastModifiedTimestamp().after(lastModifiedChild.getLastModifiedTimestamp())) {
					lastModifiedItem = pItemNode;
				} else {
					lastModifiedItem = lastModifiedChild;
				}
			} else {
				lastModifiedItem = pItemNode;
			}

			// The five fields are copied into a new LastModifiedItem, so the summary is a separate
			// object, not the chosen item itself.
			LastModifiedItem clonedLastModifiedItem = new LastModifiedItem();
			clonedLastModifiedItem.setName(lastModifiedItem.getName());
			clonedLastModifiedItem.setCreatedBy(lastModifiedItem.getCreatedBy());
			clonedLastModifiedItem.setCreatedTimestamp(lastModifiedItem.getCreatedTimestamp());
			clonedLastModifiedItem.setLastModifiedBy(lastModifiedItem.getLastModifiedBy());
			clonedLastModifiedItem.setLastModifiedTimestamp(lastModifiedItem.getLastModifiedTimestamp());

			pItemNode.setLastModifiedItem(clonedLastModifiedItem);
		}

	}

	/**
	 * Walks the tree depth-first. Each child's subtree is searched before the child itself is
	 * compared. Example: children A(5) holding B(9), then C(7). A's subtree yields B, A(5) is not
	 * after 9, and C(7) is not after 9, so the result is B. The method returns null only for an
	 * empty list, and the caller passes a non-empty one.
	 */
	private Item findLastModifiedChild(List<Item> children) {
		Item lastModifiedChild = null;
		for (Item child : children) {
			if (child instanceof BaseContainer) {
				BaseContainer baseContainer = (BaseContainer) child;
				// Only a non-empty child list is recursed into, so lastModifiedDescendant is never
				// null here.
				if (baseContainer.getChildren() != null && baseContainer.getChildren().size() != 0) {
					Item lastModifiedDescendant = this.findLastModifiedChild(baseContainer.getChildren());
					if (lastModifiedChild == null || lastModifiedDescendant.getLastModifiedTimestamp()
							.after(lastModifiedChild.getLastModifiedTimestamp())) {
						lastModifiedChild = lastModifiedDescendant;
					}
				}
			}

			// The first item considered, when no deeper result exists yet, becomes the starting
			// candidate.
			if (lastModifiedChild == null) {

				lastModifiedChild = child;
				continue;
			}

			// Strict after() keeps the earlier candidate on equal timestamps.
			if (child.getLastModifiedTimestamp().after(lastModifiedChild.getLastModifiedTimestamp())) {
				lastModifiedChild = child;
			}
		}
		return lastModifiedChild;
	}

}
