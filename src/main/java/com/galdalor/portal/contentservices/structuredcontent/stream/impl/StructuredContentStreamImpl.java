package com.galdalor.portal.contentservices.structuredcontent.stream.impl;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.structuredcontent.stream.StructuredContentStream;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamProcessingReport;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;

/**
 * The {@link ContentStream} with {@link StreamProcessingReport} information and with optional reference to the source object of the stream.
 *
 */
public final class StructuredContentStreamImpl implements StructuredContentStream {

    /**
     * Stored as ContentStreamImpl so extension setters can be delegated; the constructor cast
     * fails for any other ContentStream implementation.
     */
    private final ContentStreamImpl innerStream;
    private final RepositoryObject sourceObject;
    /**
     * May be null when build() skipped processing and no report was supplied.
     */
    private final StreamProcessingReport parserReport;
    private final boolean isDecorated;

    /**
     * Returns the source object of the content stream, null if no source object is known.
     *
     * @return the source object of the content stream, null if no source object is known
     */
    @Override
    public RepositoryObject getSourceObject() {
        return sourceObject;
    }

    /**
     * Get the processing report for the repository object.
     *
     * @return the {@link StreamProcessingReport}
     */
    @Override
    public StreamProcessingReport getProcessingReport() {
        return parserReport;
    }

    /**
     * Get the wrapped content stream.
     *
     * @return the wrapped content stream
     */
    @Override
    public ContentStream getInnerContentStream() {
        // Null when the builder skipped processing with neither a decorated stream nor a created
        // one, and every delegating getter in this class would then throw.
        return innerStream;
    }

    /**
     * Return the length of the stream in bytes. Returns <code>-1</code> if the
     * length is unknown. Callers should be prepared for the length to be a
     * down-estimate, especially when the content is compressed or encrypted.
     *
     * @return the number of bytes in the stream
     */
    public long getLength() {
        // -1 marks an unknown length, matching getBigLength returning null.
        return innerStream.getLength();
    }

    /**
     * Return the length of the stream in bytes. Returns <code>null</code> if
     * the length is unknown. Callers should be prepared for the length to be a
     * down-estimate, especially when the content is compressed or encrypted.
     *
     * @return the number of bytes in the stream
     */
    @Override
    public BigInteger getBigLength() {
        return innerStream.getBigLength();
    }

    /**
     * Return the MIME type of the stream.
     *
     * @return the MIME type of the type
     */
    public String getMimeType() {
        return innerStream.getMimeType();
    }

    /**
     * Return the file name for the stream. May be <code>null</code> if no file
     * name is known.
     *
     * @return the file name of the stream
     */
    public String getFileName() {
        return innerStream.getFileName();
    }

    /**
     * Get an InputStream for this object.
     *
     * @return a {@link InputStream} for this stream
     */
    @Override
    public InputStream getStream() {
        return innerStream.getStream();
    }

    /**
     * Get extensions for this content stream.
     *
     * @return a list of {@link CmisExtensionElement} objects, <code>null</code>
     *         or empty list if no extensions are present
     */
    public List<CmisExtensionElement> getExtensions() {
        return innerStream.getExtensions();
    }

    /**
     * Set extensions for this content stream.
     *
     * @param extensions a list of {@link CmisExtensionElement} objects,
     *                   <code>null</code> or empty list if no extensions are present
     */
    public void setExtensions(List<CmisExtensionElement> extensions) {
        innerStream.setExtensions(extensions);
    }

    /**
     * Returns whether current object is decorated content stream or input / result content stream for standalone processing.
     * For decorated content stream it returns true.
     *
     * @return true in case decorated content stream, false otherwise
     */
    @Override
    public boolean isDecorated() {
        return isDecorated;
    }

    /**
     * Structured content stream, is a decorator of content stream with additional processing report
     *
     * @param sourceObject an object from repository impl which encapsulates object
     * @param innerStream the wrapped content stream
     * @param parseReport {@link StreamProcessingReport} filled with the information about the stream processing
     * @param isDecorated whether the stream is a decorated content stream
     */
    StructuredContentStreamImpl(RepositoryObject sourceObject, ContentStream innerStream, StreamProcessingReport parseReport, boolean isDecorated) {
        this.sourceObject = sourceObject;
        // The cast throws ClassCastException for any stream that is not a ContentStreamImpl; a
        // null innerStream passes the cast and stays null.
        this.innerStream = (ContentStreamImpl) innerStream;
        this.parserReport = parseReport;
        this.isDecorated = isDecorated;
    }
}
