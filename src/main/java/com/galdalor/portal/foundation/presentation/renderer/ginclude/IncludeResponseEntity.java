/*
 * Copies the body, headers and status of a byte-array ResponseEntity and adds text access to the
 * body. isGzipped looks for "gzip" in the Content-Encoding header. decompress and getBodyAsString
 * both decode using the charset from Content-Type, falling back to UTF-8.
 */
package com.galdalor.portal.foundation.presentation.renderer.ginclude;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class IncludeResponseEntity extends ResponseEntity<byte[]> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(IncludeResponseEntity.class);

    public IncludeResponseEntity(ResponseEntity<byte[]> responseEntity) {
        super(responseEntity.getBody(), responseEntity.getHeaders(), responseEntity.getStatusCode());
    }

    public boolean isGzipped() {
        // Each header value must equal "gzip" exactly, so a single combined value such as "gzip,
        // deflate" does not count.
        final List<String> list = getHeaders().get("Content-Encoding");
        return list != null && list.contains("gzip");
    }

    public String decompress() {
        BufferedReader bf = null;
        try {
            LOGGER.trace("Decompressing content...");
            // Input that is not gzip data, or a null body, is logged and rethrown as a
            // FoundationRuntimeException.
            final GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(getBody()));
            bf = new BufferedReader(new InputStreamReader(gzipInputStream, getCharset()));
            // Read in blocks, so the line breaks of the body are kept.
            return IOUtils.toString(bf);
        } catch (Exception e) {
            LOGGER.error(LogEvents.ERROR.G_MODEL_IO_EXCEPTION, "Could not decompress body: " + e.getMessage());
            throw new FoundationRuntimeException(e);
        } finally {
            // Closing the reader also closes the GZIP stream it wraps.
            IOUtils.closeQuietly(bf);
        }
    }


    public String getBodyAsString() {
        // No decompression is done here, so callers use decompress instead when isGzipped returns
        // true.
        return new String(getBody(), getCharset());
    }

    /**
     * The charset of the content type, or UTF-8 when the answer names none.
     */
    private Charset getCharset() {
        final MediaType contentType = getHeaders().getContentType();
        return contentType == null || contentType.getCharSet() == null ? StandardCharsets.UTF_8 : contentType.getCharSet();
    }
}
