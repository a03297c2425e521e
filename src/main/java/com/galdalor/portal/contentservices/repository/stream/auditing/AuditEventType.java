package com.galdalor.portal.contentservices.repository.stream.auditing;

/**
 * Event types that can occur to content which require auditing.
 */
public enum AuditEventType {
  /**
   * The text is a past-tense verb for use in readable audit messages, e.g. "created".
   */
  CREATE("created"),
  UPDATE("updated"),
  DELETE("deleted"),
  MOVE("moved");

  private final String humanReadableText;

  AuditEventType(final String humanReadableText) {
    this.humanReadableText = humanReadableText;
  }

  public String getHumanReadableText() {
    return humanReadableText;
  }
}
