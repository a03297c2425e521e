/*
 * Produces a new random version-4 UUID on each call, as its standard hyphenated 36-character
 * string.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.UUIDGenerationService;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class UUIDGenerationServiceImpl implements UUIDGenerationService {

    @Override
    public String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

}
