/*
 * Makes log text single-line by replacing line breaks with underscores, then HTML-entity-encodes
 * it, sparing the IMMUNE characters, when the ESAPI configuration requires log encoding.
 */
package com.galdalor.portal.commons.api.logging;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.codecs.HTMLEntityCodec;

public final class LoggingSecurityUtils {

    private final HTMLEntityCodec htmlEntityCodec;
    private final char[] IMMUNE = { ',', '.', '-', '_', ' ', '[', ']' };

    public LoggingSecurityUtils() {
        this.htmlEntityCodec = new HTMLEntityCodec();
    }

    public String encode(String message) {
        // A null message throws NullPointerException here.
        final String clean = message.replace('\n', '_').replace('\r', '_');
        String encoded = clean;
        if (ESAPI.securityConfiguration().getLogEncodingRequired()) {
            encoded = htmlEntityCodec.encode(IMMUNE, encoded);
            // Compares against the raw message, so a line-break replacement alone also earns the "
            // (Encoded)" suffix.
            if (!message.equals(encoded)) {
                encoded += " (Encoded)";
            }
        }
        return encoded;
    }

}
