package com.galdalor.portal.foundation.presentation.wrapper;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps a {@link HttpServletResponse} object, to override certain elements of the original object.
 *
 */

public class BackbaseHttpServletResponseWrapper extends HttpServletResponseWrapper {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(BackbaseHttpServletResponseWrapper.class);

    /**
     * Everything written through the writer or the output stream ends up here; getResult reads it
     * back.
     */
    private final Writer unparsedResponse;

    private boolean committed = false;

    private ServletOutputStream servletOutputStream = null;

    private PrintWriter printWriter = null;

    /**
     * Defaults to an in-memory buffer, so output never reaches the wrapped response.
     */
    public BackbaseHttpServletResponseWrapper(HttpServletResponse responseToWrap) {
        super(responseToWrap);
        unparsedResponse = new StringWriter();
    }

    public BackbaseHttpServletResponseWrapper(HttpServletResponse response, Writer unparsedResponse) {
        super(response);
        this.unparsedResponse = unparsedResponse;
    }

    /**
     * Just do nothing, since out own getWriter always returns html
     * @param string ignored
     */
    @Override
    public void setCharacterEncoding(String string) {
    }

    /**
     * Do nothing, since it must be possible to write longer version in {@link  #getWriter()} ({@link #getOutputStream()}).
     *
     * @param i
     */
    @Override
    public void setContentLength(int i) {
        // do nothing
    }

    /**
     * Do nothing, not sure what to do with this invocation at all!
     *
     * @param string
     */
    @Override
    public void setContentType(String string) {
        // do nothing
    }

    /**
     * Do nothing, since it must be possible to write longer version in {@link  #getWriter()} ({@link #getOutputStream()}).
     *
     * @param i
     */
    @Override
    public void setBufferSize(int i) {
        //do nothing
    }

    /**
     * Flushes only the buffer; nothing is written to the wrapped response.
     */
    @Override
    public void flushBuffer() throws IOException {
        unparsedResponse.flush();
    }

    /**
     * Only checks the committed state, since our own buffer is used ({@link #unparsedResponse}).
     *
     */
    @Override
    public void resetBuffer() {
        // The flag is never set to true in this class, so this does not throw unless a subclass
        // changes it.
        if (committed) {
            throw new IllegalStateException("buffer is already committed");
        }
    }

    @Override
    public boolean isCommitted() {
        return committed;
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException("reset is not yet implemented");
    }

    /**
     * Do nothing, since we don't do anything with the locale ATM. If later on it appears that it is needed, just
     * implement it then.
     *
     * @param loc ignored
     */
    @Override
    public void setLocale(Locale loc) {
    }

    @Override
    public Locale getLocale() {
        throw new UnsupportedOperationException("getLocale is not yet implemented");
    }

    /**
     * Errors are only logged; the status is neither forwarded nor stored, and processing
     * continues.
     */
    @Override
    public void sendError(final int statusCode, final String msg) throws IOException {
        LOGGER.error(LogEvents.ERROR.RESPONSE_WRAPPER_HTTP_ERROR_MESSAGE, msg, statusCode);
    }

    @Override
    public void sendError(final int statusCode) throws IOException {
        LOGGER.error(LogEvents.ERROR.RESPONSE_WRAPPER_HTTP_ERROR, statusCode);
    }

    @Override
    public void addDateHeader(String name, long date) {
        // do nothing
    }

    @Override
    public void setHeader(String name, String value) {
        // do nothing
    }

    @Override
    public void addHeader(String name, String value) {
        // do nothing
    }

    @Override
    public void setIntHeader(String name, int value) {
        // do nothing
    }

    @Override
    public void addIntHeader(String name, int value) {
        // do nothing
    }

    /**
     * Fixed whatever setContentType was given, because setContentType is ignored.
     */
    @Override
    public String getContentType() {
        return "text/html;charset=UTF-8";
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // As the servlet contract requires, only one of writer and output stream may be used per
        // response.
        if (printWriter != null) {
            LOGGER.error(LogEvents.ERROR.OUTPUT_STREAM_AFTER_WRITER);
            throw new IllegalStateException("getOutputStream was called after getWriter");
        }
        if (servletOutputStream == null) {
            servletOutputStream = new ServletOutputStream() {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);

                @Override
                public void write(int integerToWrite) throws IOException {
                    stream.write(integerToWrite);
                }

                @Override
                public void flush() throws IOException {
                    // Bytes are decoded as UTF-8, matching getContentType.
                    ByteBuffer in = ByteBuffer.wrap(stream.toByteArray());
                    CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
                    decoder.decode(in, out, false);
                    out.flip();
                    unparsedResponse.append(out);
                    // Only bytes of an unfinished character are kept, so repeated flushes do not
                    // copy the same bytes twice.
                    stream.reset();
                    stream.write(in.array(), in.position(), in.remaining());
                }
            };
        }
        return servletOutputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (servletOutputStream != null) {
            LOGGER.error(LogEvents.ERROR.WRITER_AFTER_OUTPUT_STREAM);
            throw new IllegalStateException("getWriter was called after getOutputStream");
        }
        if (printWriter == null) {
            // The writer is never closed here; callers take the text through getResult.
            printWriter = new PrintWriter(unparsedResponse);
        }
        return printWriter;
    }

    /**
     * Gathers the result.
     *
     * @return the HTML response given.
     */
    public String getResult() {
        // Bytes still held in the output stream are moved into the buffer before it is read.
        makeSureTheStreamIsFlushed();
        return (unparsedResponse.toString());
    }

    private void makeSureTheStreamIsFlushed() {
        try {
            if (servletOutputStream == null) {
                return;
            }
            servletOutputStream.flush();
        } catch (IOException e) {
            // A flush failure is logged and the text gathered so far is still returned.
            LOGGER.error(LogEvents.ERROR.RESPONSE_WRAPPER_HTTP_ERROR_MESSAGE);
        }
    }

}
