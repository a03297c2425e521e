package com.galdalor.portal.contentservices.importexport.domain;

/**
 * Content item exception.
 */
public class ContentItemException extends RuntimeException {

    /**
     * Constructs a new content exception with {@code null} as its detail message.
     */
    public ContentItemException() {
        // This is unchecked, so getContentStream can declare it without forcing callers to catch
        // it.
        super();
    }

    /**
     * Constructs a new content exception with the specified detail message.
     *
     * @param message the detail message.  The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public ContentItemException(final String message) {
        // The message is used as the detail text, for example the resolved file path that failed.
        super(message);
    }

    /**
     * Constructs a new content exception with the specified nested throwable.
     *
     * @param cause the throwable
     */
    public ContentItemException(final Throwable cause) {
        // Wraps a lower-level failure, which is kept as the cause.
        super(cause);
    }

    /**
     * Constructs a new content exception with the specified detail message and nested throwable.
     *
     * @param message the detail message.  The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A <tt>null</tt> value is
     *                permitted, and indicates that the cause is nonexistent or
     *                unknown.)
     */
    public ContentItemException(final String message, final Throwable cause) {
        // Used when an I/O or path-resolution failure needs both a readable message and the
        // original exception.
        super(message, cause);
    }

}
