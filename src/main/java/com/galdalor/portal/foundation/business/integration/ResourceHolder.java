/*
 * Holds the JDBC connection, statement or prepared statement, and result set of one query, so a
 * caller can read the rows and then release all of them with one call. cleanUpResources closes the
 * result set, then the statement, then the prepared statement, then the connection. Nested finally
 * blocks make each close run even when an earlier one throws. Every close failure is logged and
 * rethrown as a FoundationDataException; if several fail, the one thrown last is the one that
 * propagates.
 */
package com.galdalor.portal.foundation.business.integration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.manager.nexus.logging.ErrorLogEvents;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The Class ResourceHolder.
 * 
 */
public class ResourceHolder {
    
    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(ResourceHolder.class);
    
    private static final String ERROR_MSG_FETCHING_DATA = "Error when fetching data";
    
    /**
     * Any of these four may be null, for example the plain statement when a prepared one is used;
     * cleanup skips null fields.
     */
    private Connection connection = null;

    private PreparedStatement preparedStatement = null;
    
    private Statement statement = null;
    
    private ResultSet resultSet = null;

    /**
     * Instantiates a new resource holder.
     *
     * @param pConnection the connection
     * @param pStatement the statement
     * @param pPreparedStatement the prepared statement
     * @param pResultSet the result set
     */
    public ResourceHolder(Connection pConnection, Statement pStatement,PreparedStatement pPreparedStatement, ResultSet pResultSet) {
        // The holder takes over closing the resources given here; callers should not close them
        // separately.
        connection = pConnection;
        this.statement = pStatement;
        this.preparedStatement = pPreparedStatement;
        this.resultSet = pResultSet;
    }

    /**
     * Gets the result set.
     *
     * @return the result set
     */
    public ResultSet getResultSet() {
        // The rows stay readable only until cleanUpResources runs, so read them all before
        // cleaning up.
        return resultSet;
    }

    /**
     * Clean up resources.
     *
     * @throws FoundationDataException the foundation data exception
     */
    public void cleanUpResources() throws FoundationDataException {
        try {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException sqlResultSet) {
                LOGGER.error(ErrorLogEvents.CANNOT_CLEAN_UP_RESOURCES,sqlResultSet.getMessage());
                throw new FoundationDataException(ERROR_MSG_FETCHING_DATA, sqlResultSet);
            } finally {
                // Runs even if closing the result set threw, so the statements are still released.
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (SQLException sqlStatement) {
                    LOGGER.error(ErrorLogEvents.CANNOT_CLEAN_UP_RESOURCES,sqlStatement.getMessage());
                    throw new FoundationDataException(ERROR_MSG_FETCHING_DATA, sqlStatement);
                } finally {
                    try {
                        if (preparedStatement != null) {
                            preparedStatement.close();
                        }
                    } catch (SQLException pStatement) {
                        LOGGER.error(ErrorLogEvents.CANNOT_CLEAN_UP_RESOURCES,pStatement.getMessage());
                        throw new FoundationDataException(ERROR_MSG_FETCHING_DATA, pStatement);
                    }
                }
            }
        } finally {
            try {
                // isClosed can also throw SQLException, which the catch below handles the same way
                // as a failed close.
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException connStatement) {
                LOGGER.error(ErrorLogEvents.CANNOT_CLEAN_UP_RESOURCES,connStatement.getMessage());
                throw new FoundationDataException(ERROR_MSG_FETCHING_DATA, connStatement);
            }
        }
    }
}
