package com.galdalor.portal.foundation.integration.persistence.api;

import java.sql.SQLException;

/**
 * Interface that works as the bridge for kill request.
 */
public interface CancelImportDao {
    /**
     * Method to add the import ID to map.
     * @throws SQLException occurs when execution creates and closes prepared
     *         statement, executes update, executes query, and converts result
     *         to {@link java.util.List}.
     */
    void informAboutImportCancellation() throws SQLException;
    
    /**
     * Method to clean the imports map.
     * @throws SQLException occurs when execution creates and closes prepared
     *         statement and executes update. 
     */
    void cleanImportCancellation() throws SQLException;
    
    /**
     * Method to check if the import ID is in the map.
     * @return true if the import id is on the importsToCancel
     */
    boolean isImportCancelled() throws SQLException;
}
