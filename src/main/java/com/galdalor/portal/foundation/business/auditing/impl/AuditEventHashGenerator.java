package com.galdalor.portal.foundation.business.auditing.impl;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Helper hash generation utility class for Audit Events.
 * 
 */
public final class AuditEventHashGenerator {

    // -- class constants ------------------------------------------------------------------------------------------

    private static final String UTF8 = "UTF-8";

    // -- class constructor ----------------------------------------------------------------------------------------

    private AuditEventHashGenerator() {
    }

    // -- functional -----------------------------------------------------------------------------------------------

    /**
     * Generates a Salt key object.
     * 
     * @return a byte array representing a key Salt.
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    public static byte[] generateSalt() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The salt is the decimal text of a random long, so it is 1 to 20 ASCII bytes, e.g. "-42"
        // gives three bytes.
        final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        return String.valueOf(random.nextLong()).getBytes(UTF8);
    }

    /**
     * Calculates a salted digest of an {@link AuditEvent} and sets the salt and hash on the {@link AuditEvent} object
     * passed.
     * 
     * @param pAuditEvent
     *            the Audit event to update with the hash info.
     * @return the {@link AuditEvent} with the hash property set.
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static AuditEvent hashAuditEvent(AuditEvent pAuditEvent)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The stored hash is SHA-512 over salt bytes followed by the decimal text of the event's
        // hashCode, so verification must rebuild the same concatenation in that order using the
        // stored salt.
        final byte[] salt = generateSalt();
        final byte[] hashedEvent = generateHash(pAuditEvent);
        final byte[] result = new byte[salt.length + hashedEvent.length];
        System.arraycopy(salt, 0, result, 0, salt.length);
        System.arraycopy(hashedEvent, 0, result, salt.length, hashedEvent.length);

        final MessageDigest digestSalt = generateDigest(result);

        // The salt is stored as hex of its UTF-8 text, e.g. "-42" becomes "2d3432"; decode it back
        // to bytes before re-hashing.
        pAuditEvent.setSalt(bytesToHexString(salt));
        pAuditEvent.setHash(bytesToHexString(digestSalt.digest()));

        return pAuditEvent;
    }

    /**
     * The input is only the event's hashCode as decimal text, so integrity depends entirely on
     * which fields AuditEvent.hashCode covers.
     */
    public static byte[] generateHash(AuditEvent pAuditEvent) throws UnsupportedEncodingException {
        final Integer hashCode = pAuditEvent.hashCode();
        return String.valueOf(hashCode).getBytes(UTF8);
    }

    /**
     * Generates a digest to be used to check data integrity.
     * 
     * @param pEventBytes
     *            all data we want to verify.
     * @return a SHA-512 Digest updated with the given data.
     * @throws NoSuchAlgorithmException
     */
    public static MessageDigest generateDigest(final byte[] pEventBytes) throws NoSuchAlgorithmException {
        MessageDigest crypt = MessageDigest.getInstance("SHA-512");
        crypt.update(pEventBytes);
        return crypt;
    }

    /**
     * Transforms a byte array into a string.
     * @param pValue input data
     * @return a string representation of the input bytes.
     */
    private static String bytesToHexString(byte[] pValue) {
        final StringBuffer hexString = new StringBuffer();
        for (int i=0; i < pValue.length; i++) {                
            // Adding 256 forces a three-digit hex value, and dropping the first digit keeps a
            // zero-padded pair, e.g. 0x0A gives "10a", then "0a".
            String hex = Integer.toString((0xFF & pValue[i]) + 256, 16).substring(1);     
            hexString.append(hex);              
        }      
        return hexString.toString();
    }
}
