/*
 * Declares the export contract: one call exports a portal for a request and returns a response;
 * the other streams an exported file by reference id.
 */
package com.galdalor.portal.orchestrator.business.process.importexport;

import com.galdalor.portal.orchestrator.domain.importexport.ExportResponse;
import com.galdalor.portal.orchestrator.domain.importexport.PortalExportRequest;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface ExportBusinessProcess {

    ExportResponse exportPortal(PortalExportRequest exportRequestDto);

    InputStream downloadExportFile(String referenceId) throws FileNotFoundException;
}
