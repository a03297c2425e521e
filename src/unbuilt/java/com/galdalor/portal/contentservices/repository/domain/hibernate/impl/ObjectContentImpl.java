/*
 * Wraps a JDBC Blob holding an object's content, together with an id, and exposes it as a stream,
 * a UTF-8 string or a length. A null Blob means no content, and then the accessors return null or
 * zero instead of failing.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.model.ObjectContent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectContentImpl implements ObjectContent {
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectContentImpl.class);

	private Long id;

	private Blob content;

	public ObjectContentImpl() {
	}

	public ObjectContentImpl(Blob bytes) {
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
		return this.content != null;
	}

	@Override
	public void setContent(Blob content) {
		this.content = content;
	}

	public Blob getContent() {
		return content;
	}

	@Override
	public InputStream getContentAsStream() throws SQLException {
		// Returns the Blob's own stream, which the caller must close; null when there is no
		// content.
		if (content != null) {
			return content.getBinaryStream();
		}

		return null;
	}

	@Override
	public String getContentAsString() {
		// SQL and IO errors are logged at debug level and swallowed, leaving null; the warning
		// then fires whenever the result is null, including when no Blob is set.
		String contentAsStringResult = null;

		if (content != null) {
			try (InputStream inputStream = content.getBinaryStream()) {
				if (inputStream != null) {
					contentAsStringResult = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
				}
			} catch (SQLException | IOException ex) {
				LOGGER.debug("An error occurred trying to get content as string.", ex);
			}
		}

		if (contentAsStringResult == null) {
			LOGGER.warn("Error retrieving the input stream for object [{}], the new content result empty.", this.id);
		}

		return contentAsStringResult;
	}

	@Override
	public long getContentLength() throws SQLException {
		// Zero both without a Blob and for an empty Blob, so length alone cannot tell the two
		// apart.
		return content != null ? content.length() : 0L;
	}
}
