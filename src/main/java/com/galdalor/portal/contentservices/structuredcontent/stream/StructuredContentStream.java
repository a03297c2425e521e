package com.galdalor.portal.contentservices.structuredcontent.stream;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamProcessingReport;

import org.apache.chemistry.opencmis.commons.data.ContentStream;

/**
 * A {@link ContentStream} with {@link StreamProcessingReport} information and with optional reference to the source object of the stream.
 */
public interface StructuredContentStream extends ContentStream {

    /**
     * Returns the source object of the content stream, null if no source object is known.
     *
     * @return the source object of the content stream, null if no source object is known
     */
    RepositoryObject getSourceObject();

    /**
     * Get the wrapped content stream.
     *
     * @return the wrapped content stream, <code>null</code> if no content stream is present.
     * @see #isDecorated()
     */
    ContentStream getInnerContentStream();

    /**
     * Returns whether current object is decorated content stream or input / result content stream for standalone processing.
     * For decorated content stream it returns true. In case input / result object is processed it returns false.
     *
     * @return true in case decorated content stream, false otherwise
     */
    boolean isDecorated();

    /**
     * Get the processing report for the repository object.
     *
     * @return the {@link StreamProcessingReport}
     */
    StreamProcessingReport getProcessingReport();
}
