/*
 * Declares storage operations for import history log entries: adding and updating an entry, and
 * looking one up as current overall, current per portal, or last per user.
 */
package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.domain.importexport.asynch.ImportHistoryLog;

public interface ImportHistoryLogDao {
	public void addLog(ImportHistoryLog importHistoryLog);
	public void updateLog(ImportHistoryLog importHistoryLog);
	public ImportHistoryLog getCurrentImportEntry();
	public ImportHistoryLog getCurrentImportEntryForPortal(String portalName);
	public ImportHistoryLog getLastImportEntryForUser(String pUserName);	
}
