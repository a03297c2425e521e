package com.galdalor.portal.commons.api.content.exception;

/**
 * An exception that indicates a problem when communicating with the content services.
 */
public class ContentServicesCommunicationException extends RuntimeException {
  /**
   * Unchecked, so callers of the content services need not declare it; the cause form keeps the
   * underlying failure.
   */
  public ContentServicesCommunicationException(final String message) {
    super(message);
  }

  public ContentServicesCommunicationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
