package com.galdalor.portal.foundation.business.service;

/**
 * Reusable interface for UUID generation to be utilized by various business services.
 */
public interface UUIDGenerationService {
    
    /**
     * Gets the random UUID.
     *
     * @return the random UUID
     */
    String getRandomUUID();
    
}
