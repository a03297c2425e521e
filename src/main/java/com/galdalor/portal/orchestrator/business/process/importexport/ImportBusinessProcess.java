/*
 * Declares the import contract: start a portal import, dispatch its cancellation, and import an
 * uploaded archive by name and path, each able to throw OrchestratorImportException.
 */
package com.galdalor.portal.orchestrator.business.process.importexport;

import com.galdalor.portal.orchestrator.commons.exception.OrchestratorImportException;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveImportResponse;

public interface ImportBusinessProcess {

    void importPortal() throws OrchestratorImportException;

    void dispatchCancelImport() throws OrchestratorImportException;

    BackbaseArchiveImportResponse importUploaded(String name, String[] path) throws OrchestratorImportException;

}
