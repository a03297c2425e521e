package com.galdalor.portal.foundation.business.integration.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.integration.LinkTreeDao;
import com.galdalor.portal.foundation.business.integration.ResourceHolder;
import com.galdalor.portal.foundation.business.integration.util.DynamicQueryBuilder;
import com.galdalor.portal.foundation.business.integration.util.SqlParameters;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.nexus.utils.ItemUtils;
import com.galdalor.portal.manager.nexus.logging.ErrorLogEvents;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.stereotype.Repository;

/**
 * The Class LinkTreeDaoImpl used to fetch the data from the database.
 * 
 */
@Repository("linkTreeDao")
public class LinkTreeDaoImpl implements LinkTreeDao, ApplicationContextAware {

    /** The Constant LINK_RESULTSET_PREFIX. */
    private static final String LINK_RESULTSET_PREFIX = "depth";

    /** The Constant LOGGER. */
    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(LinkTreeDaoImpl.class);

    /** The data source. */
    private final transient DataSource dataSource;
    
    /**
     * Static and set only while it is still null, so the first bean to receive an application
     * context fixes the value for every instance.
     */
    public static String databaseType;

    /**
     * Instantiates a new link tree dao impl.
     *
     * @param pDataSource the data source
     */
    @Autowired
    public LinkTreeDaoImpl(@Qualifier("dataSource") DataSource pDataSource) {
        this.dataSource = pDataSource;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galdalor.portal.foundation.business.integration.LinkTreeDao#getLinksWithParent(java.lang.String,
     * java.lang.String, int)
     */
    @Override
    public List<Link> getLinksWithParent(String contextItemName, String uUid, int depth) throws FoundationDataException {

        // Stays null when building the query or executing it throws, so the finally block only
        // cleans up a holder that was really opened.
        ResourceHolder resourceHolder = null;
        try {
            // Calling method to generate the dynamic query
            SqlParameters pSqlParam = DynamicQueryBuilder.generateDynamicQueryToGetParentNodes(contextItemName, uUid,
                    depth);
            // Calling method to execute the generated query (This method returns the resultSet)
            resourceHolder = execute(pSqlParam);

            // Storing the result
            ResultSet resultSet = resourceHolder.getResultSet();
            // Rows keep the order the query returns them in: the UNION ALL branches for depths 1
            // to depth first, then the final branch.
            LinkedList<Link> currentChildren = new LinkedList<>();
            
            // while result set is not empty, extracting the Links from the result set
            while (resultSet.next()) {
                currentChildren.add(extractLinkForParent(resultSet));
            }
            return currentChildren;
        } catch (SQLException e) {
            LOGGER.error(ErrorLogEvents.LINK_TREE_DAO_LINKS_WITH_PARENT, e.getMessage());
            // Any SQL failure while reading rows is rethrown unchecked. The resources are still
            // closed in the finally block.
            throw new FoundationRuntimeException("Cannot close the database connection while retrieving Links with parent", e);
        } finally {
            if (resourceHolder != null) {
                resourceHolder.cleanUpResources(); // Cleaning up the result set, prepared statement and connection
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galdalor.portal.foundation.business.integration.LinkTreeDao#getDepthForParent(java.lang.String,
     * java.lang.String)
     */
    @Override
    public ResourceHolder getDepthForParent(String pContextItemName, String pUuid){
        // The returned holder keeps an open connection and result set; the caller must call
        // cleanUpResources.
        try {
            String sqlQuery = DynamicQueryBuilder.generateQueryToGetDepth(pContextItemName,pUuid);
            SqlParameters sqlParameters = new SqlParameters();
            sqlParameters.setQuery(sqlQuery);
            // The order must match the four placeholders in generateQueryToGetDepth: parent name,
            // context, context, then uuid in the outer select. The first two use the context name
            // because the anchor row selects items whose parent is the context item.
            List<String> params = Arrays.asList(pContextItemName, pContextItemName, pContextItemName, pUuid);
            sqlParameters.setParams(params);
            return execute(sqlParameters);
        } catch (SQLException e) {
            LOGGER.error(ErrorLogEvents.LINK_TREE_GET_DEPTH_FOR_PARENT,e.getMessage());
            throw new FoundationRuntimeException("Cannot close the database connection", e);
        }
    }

    /**
     *  Extract link for parent.
     *
     * @param resultSet the result set
     * @return the link
     * @throws SQLException the SQL exception
     */
    private Link extractLinkForParent(ResultSet resultSet) throws SQLException {

        // get the values of Link from the result set
        Long linkId = resultSet.getLong(DynamicQueryBuilder.ID);
        String uuId = resultSet.getString(DynamicQueryBuilder.UUID);
        String linkName = resultSet.getString(DynamicQueryBuilder.NAME);
        String parentLinkName = resultSet.getString(DynamicQueryBuilder.PARENTITEMNAME);
        String linkTitle = resultSet.getString(DynamicQueryBuilder.TITLE);
        String linkOrder = resultSet.getString(DynamicQueryBuilder.CUSTOM_ORDER_COLUMN);
        String linkItemType = resultSet.getString(DynamicQueryBuilder.ITEM_TYPE);
        String linkHasChildren = resultSet.getString(DynamicQueryBuilder.HASCHILDREN);
        // "ItemRef" is read by its literal column name, which matches the ItemRef alias the query
        // builder gives the fifth property definition.
        String linkItemRef = resultSet.getString("ItemRef");

        // set the values of Link and allocate the values to the new link
        Link link = new Link();
        link.setId(linkId);
        link.setUuid(uuId);
        link.setName(linkName);
        link.setParentItemName(parentLinkName);
        ItemUtils.setProperty(DynamicQueryBuilder.TITLE, linkTitle, link);
        ItemUtils.setProperty(DynamicQueryBuilder.ITEM_TYPE, linkItemType, link);
        // The order column can be null when the link has no order property (left join); the value
        // is only parsed as a double when present.
        if (linkOrder != null) {
            ItemUtils.setPropertyAsDouble(DynamicQueryBuilder.ORDER, linkOrder, link);
        }
        ItemUtils.setProperty(DynamicQueryBuilder.HASCHILDREN, linkHasChildren, link);
        ItemUtils.setProperty("ItemRef", linkItemRef, link);

        return link;

    }
    
    /**
     * Binds every parameter as a string, positions starting at 1, so the params list must match
     * the placeholders in the query one to one and in order. If preparing or executing throws, the
     * statement and connection are closed here before the exception is rethrown.
     */
    private ResourceHolder execute(SqlParameters pSqlParam) throws SQLException {
        Connection conn = this.dataSource.getConnection();
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(pSqlParam.getQuery());
            int firstIndex = 1;
            for (int index = 0; index < pSqlParam.getParams().size(); index++) {
                statement.setString(index + firstIndex, pSqlParam.getParams().get(index));
            }
            return new ResourceHolder(conn, null,statement, statement.executeQuery());
        } catch (SQLException | RuntimeException e) {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException closeEx) {
                    e.addSuppressed(closeEx);
                }
            }
            try {
                conn.close();
            } catch (SQLException closeEx) {
                e.addSuppressed(closeEx);
            }
            throw e;
        }
    }

    /**
     * Same as execute, but for plain SQL with no parameters.
     */
    private ResourceHolder executeStatement(String pSqlQuery) throws SQLException {
        Connection conn = this.dataSource.getConnection();
        Statement statement =  conn.createStatement();
        return new ResourceHolder(conn, statement, null , statement.executeQuery(pSqlQuery));
    }
    
    @Override
    public boolean checkDatabaseType() {
    	if("mysql".equals(databaseType)) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /** This method is to get depth value for the link item associated with unique id.
     * Returns 0 if no row is found.
     * 
     * @throws FoundationDataException
     *             if the depth cannot be read or is not a number
     */
    @Override
    public int getDepthByUuid(String contextName, String uuID) throws ItemNotFoundException, FoundationDataException {
        // Stays 0 when the query returns no row for the uuid.
        int depth = 0;
        ResourceHolder resourceHolder = null;
        try {
            
            resourceHolder = getDepthForParent(contextName, uuID);
            ResultSet resultSet = resourceHolder.getResultSet();
            try {
                if (resultSet.next()) {
                    // Only the first row is read. A null depth value makes parseInt throw
                    // NumberFormatException, which is rethrown as "Not a number".
                    depth = Integer.parseInt(resultSet.getString(LINK_RESULTSET_PREFIX));
                }
            } catch (NumberFormatException e) {
                LOGGER.error(ErrorLogEvents.LINK_TREE_GET_DEPTH_FOR_NUMBER_FORMAT_EXCEPTION,e.getMessage());
                throw new FoundationDataException("Not a number", e);
            } catch (SQLException e) {
                LOGGER.error(ErrorLogEvents.LINK_TREE_GET_DEPTH_FOR_NUMBER_SQL_EXCEPTION,e.getMessage());
                throw new FoundationDataException("Could not fetch depth", e);
            }
        } finally {
            if (resourceHolder != null) {
                resourceHolder.cleanUpResources();
            }
        }
        return depth;
    }
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    	// The property is only read when no value is set yet. It stays null if the system property
    	// is absent, and then checkDatabaseType returns false.
    	if (databaseType == null) {
    		 databaseType = ((ConfigurableEnvironment) applicationContext.getEnvironment()).getSystemProperties().get("foundation.database") != null ? ((ConfigurableEnvironment) applicationContext.getEnvironment()).getSystemProperties().get("foundation.database").toString() : null;
    	}
        LOGGER.info("Foundation.database LinkTreeDaoImpl {}", databaseType);
        
    }

}
