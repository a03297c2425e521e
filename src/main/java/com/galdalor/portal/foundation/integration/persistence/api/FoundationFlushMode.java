/*
 * Lists the flush modes that ItemDao's getFlushMode and setFlushMode exchange.
 */
package com.galdalor.portal.foundation.integration.persistence.api;

/**
 * Flush Mode enum.
 */
public enum FoundationFlushMode {
    NEVER,
    MANUAL,
    AUTO, 
    ALWAYS, 
    COMMIT
}
