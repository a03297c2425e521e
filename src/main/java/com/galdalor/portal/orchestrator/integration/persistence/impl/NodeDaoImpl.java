/*
 * Reads and writes cluster Node rows through the AbstractDao session, which the constructor must
 * set first. Every method except getAll catches HibernateException, logs a node-specific error
 * event with the exception message, and rethrows the same exception, so callers still see the
 * failure. Nodes can be looked up by id, by instance name, by the master flag, by lowest id, or
 * all at once. updateHeartbeat stamps a node with the database's current time.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.domain.Node;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.persistence.NodeDao;

import java.util.Collection;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * {@inheritDoc}
 */
@Repository
public class NodeDaoImpl extends AbstractDao implements NodeDao
{
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(NodeDaoImpl.class);

    @Autowired
    public NodeDaoImpl(SessionFactory sessionFactory)
    {
        // SessionFactory is needed for AbstractDao 
        // functionality
        setSessionFactory(sessionFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node save(Node node)
    {
        try
        {
            // The same instance is returned, now managed by the session. Any failure is logged
            // with its node id before it propagates.
            getSession().persist(node);
            return node;
        }
        catch (HibernateException he)
        {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_SAVE_NODE, node.getNodeId(), he.getMessage());
            throw he;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateHeartbeat(Long id)
    {
        boolean updated = false;
        try
        {
            // This bulk HQL update skips the session's cached objects, so a Node already loaded in
            // this session keeps its old heartbeat value. The timestamp comes from the database
            // clock, not the JVM.
            String hqlQuery = "update Node set heartbeat = current_timestamp() where node_id = :id";
            Query query = getSession().createQuery(hqlQuery);
            query.setParameter("id", id);
            // The result is true only when at least one row had the given id. An unknown id gives
            // a count of 0 and returns false.
            updated = query.executeUpdate() > 0;
            return updated;
        }
        catch (HibernateException he)
        {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_UPDATE_NODE, id, he.getMessage());
            throw he;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node getById(Long id)
    {

        try
        {
            // A null id is rejected up front. The IllegalArgumentException is not a
            // HibernateException, so it passes the catch below and is logged only once.
            if (id == null)
            {
                LOGGER.error(LogEvents.ERROR.NODE_ID_IS_MISSING);
                throw new IllegalArgumentException(LogEvents.ERROR.NODE_ID_IS_MISSING.getMessage());
            }
            // get returns null when no row has this id.
            return (Node)getSession().get(Node.class, id);
        }
        catch (HibernateException he)
        {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_NODE, id, he.getMessage());
            throw he;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node getByName(String instanceName)
    {
    	try
    	{
    		// As in getById, a missing name fails before any query runs and is not caught below.
    		if (instanceName == null)
            {
                LOGGER.error(LogEvents.ERROR.NODE_NAME_IS_MISSING);
                throw new IllegalArgumentException(LogEvents.ERROR.NODE_NAME_IS_MISSING.getMessage());
            }
            String hqlQuery = "SELECT node " +
                "FROM Node node " +
                "WHERE node.instanceName = :instanceName";
            
            Query query = getSession().createQuery(hqlQuery);
            query.setParameter("instanceName", instanceName);
            // Returns null when no node has this name. Several nodes sharing the name make
            // uniqueResult throw.
            return (Node) query.uniqueResult();
    	}
        catch (HibernateException he)
        {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_NODE, instanceName, he.getMessage());
            throw he;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node getMaster()
    {
    	try
    	{
            String hqlQuery = "SELECT node " +
                "FROM Node node " +
                "WHERE node.master = :isMaster";
            
            Query query = getSession().createQuery(hqlQuery);
            query.setParameter("isMaster", true);
            // At most one node is expected to carry the master flag. None returns null, and more
            // than one makes uniqueResult throw, which is then logged and rethrown.
            return (Node) query.uniqueResult();
    	}
        catch (HibernateException he)
        {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_MASTER_NODE, he.getMessage());
            throw he;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node getFirst()
    {
        try
        {
            String hqlQuery = "SELECT node " +
                "FROM Node node " +
                "ORDER BY node.nodeId";
            
            Query query = getSession().createQuery(hqlQuery);
            // Ordering by nodeId and keeping one row yields the smallest id, e.g. ids 3, 5 and 9
            // give 3. An empty table returns null.
            query.setMaxResults(1);
            return (Node) query.uniqueResult();
        }
        catch (HibernateException he)
        {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_ANY_NODE, he.getMessage());
            throw he;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Node> getAll()
    {
        // Rows come back in no guaranteed order. Unlike the other methods, a Hibernate failure
        // here propagates without being logged.
        return getSession().createCriteria(Node.class).list();
    }
}
