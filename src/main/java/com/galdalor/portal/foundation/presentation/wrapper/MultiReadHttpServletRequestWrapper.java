package com.galdalor.portal.foundation.presentation.wrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Request wrapper whose body can be read more than once: the first read keeps the whole body in memory, and every
 * call to {@link #getInputStream()} or {@link #getReader()} starts again at its beginning.
 */
public class MultiReadHttpServletRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Null until the first read; afterwards the same bytes back every stream and reader.
     */
    private byte[] body;

    public MultiReadHttpServletRequestWrapper(final HttpServletRequest request) {
        super(request);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        final ByteArrayInputStream stream = new ByteArrayInputStream(getBody());
        return new ServletInputStream() {
            @Override
            public int read() {
                return stream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // ISO-8859-1 is the servlet default when the request declares no charset.
        String encoding = getCharacterEncoding() == null ? "ISO-8859-1" : getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(getBody()), encoding));
    }

    private byte[] getBody() throws IOException {
        if (body == null) {
            // The wrapped stream is drained in full here, so the whole body sits in memory and
            // every later read comes from this copy.
            body = IOUtils.toByteArray(super.getInputStream());
        }
        return body;
    }
}
