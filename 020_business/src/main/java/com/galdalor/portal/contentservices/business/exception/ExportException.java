package com.galdalor.portal.contentservices.business.exception;

/**
 * Checked exception declared by the exporters for a content export that cannot be completed.
 */
public class ExportException extends Exception {

    private static final long serialVersionUID = 1L;
}
