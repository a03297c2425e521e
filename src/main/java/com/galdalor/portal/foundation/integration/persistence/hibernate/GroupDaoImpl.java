/*
 * Manages Group entities through Hibernate: creating, updating, deleting, and finding them by id,
 * by name or through a filtered, sorted listing built by DynamicQueryBuilder. Name lookup is
 * central, because update, delete and exists all go through getByName. That method throws
 * ItemNotFoundException when no group matches and FoundationRuntimeException when the name is not
 * unique. Removing a group from ACLs skips Hibernate and runs plain SQL on the session factory's
 * DataSource against the acl_entry and acl_sid tables.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.integration.persistence.api.GroupDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.orm.hibernate4.SessionFactoryUtils;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Implementation of the GroupDao
 * </p>
 */
 @Repository("groupDao")
public class GroupDaoImpl extends AbstractDao implements GroupDao {

	
	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(GroupDaoImpl.class);

	/**
	 * Builds the count and select queries for the filtered listing in get.
	 */
	@Autowired
	private DynamicQueryBuilder dynamicQueryBuilder;
	
    @Autowired
    @Qualifier("sessionFactory")
	public void setHibernateSessionFactory(SessionFactory sessionFactory) {
    	super.setSessionFactory(sessionFactory);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Group update(Group aGroup) throws ItemNotFoundException {

        if (aGroup == null) {
            // A null group is logged as an error and answered with null instead of an exception.
            LOGGER.error( LogEvents.ERROR.PARAMETER_GROUP_IS_NULL_UPDATE_GROUP);
            return null;
        }
		// The stored group is found by name, so the name selects the row to change, and an unknown
		// name propagates ItemNotFoundException.
		Group result = getByName(aGroup.getName());
		if (null != result) {
			// Copies the incoming values onto the loaded entity, so the instance returned is the
			// session's entity, not the argument.
			result.setName(aGroup.getName());
			result.setDescription(aGroup.getDescription());
			result.setRole(aGroup.getRole());
			result.setDeleted(aGroup.getDeleted());
			result.setDeletedTimeStamp(aGroup.getDeletedTimeStamp());
			LOGGER.debug("Updating group: {}", aGroup.getName());
			getSession().persist(result);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Group store(Group aGroup) {
		// A null group returns null without touching the session.
		if (null == aGroup) {
			return null;
		}
		LOGGER.debug("Creating group: {}", aGroup.getName());
		getSession().persist(aGroup);
		return aGroup;
	}

	



    /**
     * {@inheritDoc}
     */
    @Override
    public Groups get(Sorter sorter, Filter filter) {

        // The same filter and sorter with the flag set to true give the count variant, so the
        // total matches the rows of the list query.
        Query countQuery = dynamicQueryBuilder.createQuery(Group.class, filter, sorter, true);
        Query query = dynamicQueryBuilder.createQuery(Group.class, filter, sorter, false);
        Long framesize = (Long)countQuery.uniqueResult();
        // The Long total is narrowed to int for Groups alongside the listed rows.
        return new Groups(query.list(), framesize.intValue());
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Group getById(Long id) {
		if (id == null) {
			return null;
		}
		// Session get returns null for an unknown id rather than throwing.
		Group result = (Group) getSession().get(Group.class, id);
		LOGGER.trace("Retrieved group with id={}", id);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Group getByName(String groupname) throws ItemNotFoundException {
		Group group = null;
		try{
		Query query = getSession().createQuery("SELECT g FROM Group g WHERE g.name = :name").setParameter("name",
				groupname);
        query.setCacheable(true);
		group = (Group) query.uniqueResult();
		} catch (NonUniqueResultException nre) {
			// Two or more groups sharing a name are treated as a data error and reported as a
			// runtime exception.
			throw new FoundationRuntimeException("More than one group with the same name was found",nre);
		}
		if (group == null) {
			throw new ItemNotFoundException("No Group with name: " + groupname + " exists");
		}
		return group;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(String groupname) throws ItemNotFoundException {
		// An unknown name throws ItemNotFoundException here, before any delete is issued.
		Group group = getByName(groupname);
		LOGGER.debug("Deleting group {}", groupname);
		getSession().delete(group);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean exists(String groupName) {
		// Only ItemNotFoundException maps to false; a FoundationRuntimeException for duplicate
		// names still propagates to the caller.
		try {
			getByName(groupName);
			return true;
		} catch (ItemNotFoundException e) {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeGroupFromAllACLs(String groupName) {

		// A JDBC template over the same DataSource as the Hibernate session factory runs SQL
		// against ACL tables that are not mapped here.
		final NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(
				SessionFactoryUtils.getDataSource(getSession().getSessionFactory()));

		final String query = "DELETE from acl_entry WHERE sid IN (SELECT id FROM acl_sid WHERE sid = :name)";

		MapSqlParameterSource params = new MapSqlParameterSource();
		// ACL sids for groups carry a "group_" prefix, so group "editors" is matched as
		// "group_editors".
		params.addValue("name", "group_" + groupName);

		// Deletes every acl_entry row whose sid refers to that name; when nothing matches, no rows
		// change and no error is raised.
		jdbcTemplate.update(query, params);

		LOGGER.debug("Deleting group {} from ACL of objects", groupName);
	}
    
}
