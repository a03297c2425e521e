/*
 * Combines the read-only stream processing report with the writable reference parser and
 * synchronization reports, adding setters a stream processor can use to record the conversion mode
 * it applied and the repository object it read.
 */
package com.galdalor.portal.contentservices.structuredcontent.stream.processor.impl;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceConversionMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl.WritableReferenceParserReport;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl.WritableReferenceSynchronizationReport;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamProcessingReport;

public interface WritableStreamProcessingReport extends StreamProcessingReport, WritableReferenceParserReport, WritableReferenceSynchronizationReport {
	/**
	 * Records which reference conversion mode the processing actually ran with.
	 */
	void setConversionModeUsed(ReferenceConversionMode conversionMode);

	@Override
	void setSourceObject(RepositoryObject sourceObject);

}
