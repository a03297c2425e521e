/*
 * Signals, clears and reports an import cancellation; every operation may throw SQLException.
 */
package com.galdalor.portal.contentservices.repository.dao;

import java.sql.SQLException;

public interface CancelImportDao {

	void informAboutImportCancellation() throws SQLException;
	
	void cleanImportCancellation() throws SQLException;
	
	boolean isImportCancelled() throws SQLException;
}
