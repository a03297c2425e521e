/*
 * Decodes a compressed proxy response body in place. transform reads the Content-Encoding header,
 * and when it names gzip or deflate (compared case-insensitively) it hands the response to ungzip
 * or inflate. These read the whole body through the matching decompressing stream and write the
 * result back with setBodyBytes. The header is removed only after the new body is set, so a body
 * that fails to decompress keeps its encoding header while the I/O error is rethrown as a
 * ProxyResponseTransformationException. A missing header or any other encoding leaves the response
 * unchanged.
 */
package com.galdalor.portal.ptc.transform.response.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.common.Header;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.exception.ProxyResponseTransformationException;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.transform.response.AbstractResponseTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class DecompressResponseTransformer extends AbstractResponseTransformer {

    private static final StrictLogger log = LoggerFactory.MP.logger(DecompressResponseTransformer.class);

    @Override
    public void transform(final MutableProxyContext mutableProxyContext,
                          final ProxyRequest proxyRequest,
                          final MutableProxyResponse mutableProxyResponse) {

        // get Content-Encoding header
        Header header = mutableProxyResponse.getHeader("Content-Encoding");

        // Both branches test the header for null, so a response without Content-Encoding, or with
        // a value such as br or x-gzip, falls through with no change.
        try {
            if (header != null && "gzip".equalsIgnoreCase(header.getValue())) {
                log.debug("decompress [gzip] response");
                ungzip(mutableProxyResponse);
                // Removed after the body is replaced so that later steps never see a header
                // claiming the now-plain body is still encoded.
                mutableProxyResponse.removeHeader("Content-Encoding");

            } else if (header != null && "deflate".equalsIgnoreCase(header.getValue())) {
                log.debug("decompress [deflate] response");
                // InflaterInputStream with its default Inflater expects zlib-wrapped data; raw
                // deflate data without that wrapper makes read fail with a ZipException, which is
                // an IOException.
                inflate(mutableProxyResponse);
                mutableProxyResponse.removeHeader("Content-Encoding");
            }
        } catch (IOException e) {
            throw new ProxyResponseTransformationException("I/O error while decompressing the gzip response");
        }
    }

    private void ungzip(final MutableProxyResponse mutableProxyResponse) throws IOException {
        ByteArrayInputStream byteArrayInputStream = null;
        GZIPInputStream ungzip = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // GZIPInputStream reads and checks the gzip header in its constructor, so a body that
            // is not gzip fails here before any bytes are copied.
            byteArrayInputStream = new ByteArrayInputStream(mutableProxyResponse.getBodyBytes());
            ungzip = new GZIPInputStream(byteArrayInputStream);
            byteArrayOutputStream = new ByteArrayOutputStream();

            // read the gzipped response into a byteArray
            int c = ungzip.read();
            // Copies one byte per read() until -1 marks the end of the decompressed data; a stream
            // that decompresses to nothing gives a zero-length body.
            while (c != -1) {
                byteArrayOutputStream.write(c);
                c = ungzip.read();
            }

            // replace the gzipped body of the HTTP response with the ungzipped one
            mutableProxyResponse.setBodyBytes(byteArrayOutputStream.toByteArray());

        } finally {
            if (byteArrayInputStream != null) {
                byteArrayInputStream.close();
            }

            if (ungzip != null) {
                ungzip.close();
            }

            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }

    private void inflate(final MutableProxyResponse mutableProxyResponse) throws IOException {
        ByteArrayInputStream byteArrayInputStream = null;
        InflaterInputStream inflateInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(mutableProxyResponse.getBodyBytes());
            inflateInputStream = new InflaterInputStream(byteArrayInputStream);
            byteArrayOutputStream = new ByteArrayOutputStream();

            // read the compressed response into a byteArray
            int c = inflateInputStream.read();
            while (c != -1) {
                byteArrayOutputStream.write(c);
                c = inflateInputStream.read();
            }

            // replace the compressed body of the HTTP response with the decompressed one
            mutableProxyResponse.setBodyBytes(byteArrayOutputStream.toByteArray());

        } finally {
            if (byteArrayInputStream != null) {
                byteArrayInputStream.close();
            }

            if (inflateInputStream != null) {
                inflateInputStream.close();
            }

            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }

}
