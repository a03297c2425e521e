/*
 * Stamps an audit event with a random salt and a SHA-512 digest. The salt bytes and the decimal
 * text of the event's hashCode are joined and digested, and both the salt and the digest are
 * stored on the same event as hex text.
 */
package com.galdalor.portal.contentservices.repository.stream.auditing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class AuditEventHashGenerator {

  private AuditEventHashGenerator() {
  }

  private static byte[] generateSalt() throws java.security.NoSuchAlgorithmException {
    SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
    // The salt is the decimal text of a random long, so it is 1 to 20 bytes long; for example, -12
    // gives 3 bytes.
    return String.valueOf(secureRandom.nextLong()).getBytes(StandardCharsets.UTF_8);
  }

  public static AuditEvent hashAuditEvent(AuditEvent auditEvent)
      throws NoSuchAlgorithmException {
    byte[] salt = generateSalt();
    byte[] auditEventHash = generateHash(auditEvent);
    // Salt comes first, then the hash bytes. With salt 123 and hashCode 45, the digest input is
    // the five bytes of 12345.
    byte[] combined = new byte[salt.length + auditEventHash.length];

    System.arraycopy(salt, 0, combined, 0, salt.length);
    System.arraycopy(auditEventHash, 0, combined, salt.length, auditEventHash.length);
    byte[] combinedDigest = generateDigest(combined).digest();
    auditEvent.setSalt(bytesToHexString(salt));
    auditEvent.setHash(bytesToHexString(combinedDigest));
    return auditEvent;
  }

  private static byte[] generateHash(AuditEvent auditEvent) {
    Integer hashCode = auditEvent.hashCode();
    return String.valueOf(hashCode).getBytes(StandardCharsets.UTF_8);
  }

  private static MessageDigest generateDigest(byte[] bytes) throws java.security.NoSuchAlgorithmException {
    MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
    messageDigest.update(bytes);
    return messageDigest;
  }

  private static String bytesToHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      // Each byte becomes two uppercase hex digits followed by a space, so the 64-byte digest
      // becomes 192 characters.
      sb.append(String.format("%02X ", b));
    }
    return sb.toString();
  }


}
