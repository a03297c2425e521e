/*
 * Wraps a JDBC Blob holding an object's binary content, together with its persistent id. Every
 * read method tolerates a missing blob: hasContent reports absence, the stream and string getters
 * return null, and the length getter returns 0.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.model.ObjectContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

public class ObjectContentImpl implements ObjectContent, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Blob content;

    public ObjectContentImpl() {
    }

    public ObjectContentImpl(final Blob bytes) {
        this.content = bytes;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public boolean hasContent() {
        return content != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContent(Blob content) {
        this.content = content;
    }

    /**
     * @return the content
     */
    public Blob getContent() {
        return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getContentAsStream() throws SQLException {
        // Each call opens a new stream from the blob, and closing it is left to the caller.
        if (content != null) {
            return content.getBinaryStream();
        }
        return null;
    }

    /**
     * Decodes the whole blob as UTF-8. A missing blob, a null stream or a read failure all give
     * null rather than an exception.
     */
    public String getContentAsString() {
        String contentAsString = null;
        if (content != null) {
            try {
                InputStream binaryStream = content.getBinaryStream();
                if (binaryStream != null) {
                    contentAsString = IOUtils.toString(binaryStream, "UTF-8");
                }
            } catch (SQLException | IOException e) {
                // unreadable content yields null
            }
        }
        return contentAsString;
    }

    @Override
    public long getContentLength() throws SQLException {
        // Blob length is counted in bytes, so for UTF-8 text it can exceed the character count of
        // getContentAsString.
        return content != null ? content.length() : 0;
    }

}
