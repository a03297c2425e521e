package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.model.Users;
import com.galdalor.portal.foundation.integration.persistence.api.GroupDao;
import com.galdalor.portal.foundation.integration.persistence.api.UserDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;

import java.util.List;

import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * Dao component for the user entity.
 *
 */
@Repository("userDao")
public class UserDaoImpl extends AbstractDao implements UserDao {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UserDaoImpl.class);

    @Autowired
    private DynamicQueryBuilder dynamicQueryBuilder;

    @Autowired
    private GroupDao groupDao;

    /**
     * Sets the session factory.
     *
     * @param sessionFactory session factory
     */
    @Autowired
    @Qualifier("sessionFactory")
    public void setHibernateSessionFactory(SessionFactory sessionFactory) {
        super.setSessionFactory(sessionFactory);
    }

    /**
     * Create the user.
     *
     * @param aUser user to be created
     *
     * @return user
     */
    @Override
    public User store(final User aUser) {
        // Persist then flush writes the user at once, so database constraint errors surface from
        // this call rather than at commit.
        getSession().persist(aUser);
        LOGGER.debug("Creating user: {}", aUser.getUsername());
        getSession().flush();
        return aUser;
    }

    /**
     * Update the user.
     *
     * @param aUser user to update
     *
     * @return user
     */
    @Override
    public User update(final User aUser) {
        LOGGER.debug("Updating user: {}", aUser.getUsername());
        // merge copies the state onto a managed instance; the returned User is the managed one,
        // not necessarily the argument.
        return (User) getSession().merge(aUser);
    }

    /**
     * Get a user by its ID.
     *
     * @param id user identifier
     *
     * @return user or <code>null</code> if there is no user with the given id
     */
    @Override
    public User getById(final Long id) {
        LOGGER.debug("Returning user with ID: {}", id);
        // Session.get returns null for an unknown id instead of throwing.
        return (User) getSession().get(User.class, id);
    }

    /**
     * Get a list of users bound to a group with given filter and sorting.
     *
     * @param groupName group name
     *
     * @param filter the filter
     *
     * @param sorter the sorter
     *
     * @return list of users
     *
     * @throws ItemNotFoundException if there are no resources with the given group name
     */
    @Override
    public Users getByGroup(final String groupName, Filter filter, final Sorter sorter)
            throws ItemNotFoundException {
        // A null group from the group DAO would fail on getId below with a NullPointerException.
        Group group = this.groupDao.getByName(groupName);
        
        if (filter == null) {
            filter = new Filter();
        }
        
        // The group condition is added to the caller's filter object, which therefore keeps it
        // after this call.
        filter.addFilterDefinition(new FieldFilterDefinition<>("groups.id", 
                FilterDefinition.ComparisonParameter.EQUALS, group.getId()));

        return get(filter, sorter);
    }

    /**
     * Get a user by its user name.
     *
     * @param name user name
     *
     * @return user or throw <code>ItemNotFoundException</code> if there is no user with given user name
     */
    @Override
    public User getByUserName(final String name)
            throws ItemNotFoundException {
        User result = null;
        try {
            result = getUserByNameInternal(name);
        } catch (NonUniqueResultException e) {
            // Duplicate usernames are reported as a runtime error, not as ItemNotFoundException.
            throw new FoundationRuntimeException("More than one user with username: " + name + "was found");
        }

        if (result == null) {
            throw new ItemNotFoundException("No user with username: " + name + " exists");
        }

        return result;
    }

    /**
     * Get users with given filter and sorting, together with the total count.
     *
     * @param filter the filter
     * @param sorter the sorter
     * @return users
     */
    @Override
    public Users get(final Filter filter, final Sorter sorter) {
        // Two queries run with the same filter and sorter: first the page of rows (false), then
        // the total count (true) used as the frame size.
        Query query = this.dynamicQueryBuilder.createQuery(User.class, filter, sorter, false);
        List resultList = query.list();

        query = this.dynamicQueryBuilder.createQuery(User.class, filter, sorter, true);
        // The count query is expected to return one Long; a null result would fail on intValue.
        Long frameSize = (Long) query.uniqueResult();

        Users users = new Users(resultList, frameSize.intValue());
        if (users != null) {
            LOGGER.debug("Returning {} users", users.size());
        }

        return users;
    }


    /**
     * Delete a user.
     *
     * @param username user name
     */
    @Override
    public void delete(final String username) throws ItemNotFoundException {
        // getByUserName throws when the user is missing, so the null check below never skips a
        // delete in practice.
        User user = getByUserName(username);

        if (user != null) {
            LOGGER.debug("Deleting user {}", username);
            getSession().delete(user);
        }
    }

    /**
     * Check if a user exists.
     *
     * @param username user name
     * @return boolean
     *
     * @see com.galdalor.portal.foundation.integration.persistence.api.UserDao#exists(String)
     */
    @Override
    public boolean exists(String username) {
        // A duplicate username makes this throw NonUniqueResultException instead of returning
        // true.
        return getUserByNameInternal(username) != null;
    }

    private User getUserByNameInternal(final String name) throws NonUniqueResultException {
        // The left joins on property definitions and groups can yield several rows for one user,
        // which uniqueResult may treat as a non-unique result.
        String queryString =
            "SELECT u FROM User u LEFT JOIN u.propertyDefinitions LEFT JOIN u.groups where u.username = :name";
        Query query = getSession().createQuery(queryString);
        query.setParameter("name", name);
        query.setCacheable(true);

        return (User) query.uniqueResult();
    }
}
