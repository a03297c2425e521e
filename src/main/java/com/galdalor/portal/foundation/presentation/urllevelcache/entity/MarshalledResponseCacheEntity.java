package com.galdalor.portal.foundation.presentation.urllevelcache.entity;

import com.galdalor.portal.foundation.domain.caching.UrlLevelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;

/**
 * Cache entry holding a response already marshalled to a string; the filter writes it back
 * unchanged as application/xml with UTF-8 charset.
 */
public class MarshalledResponseCacheEntity extends UrlLevelCacheEntity {

    private String marshalledResponse;

    /**
     * Constructor.
     *
     * @param rootItem           root item for the requested page
     * @param marshalledResponse The marshalled response as string.
     */
    public MarshalledResponseCacheEntity(Item rootItem, String marshalledResponse) {
        super(rootItem);

        this.marshalledResponse = marshalledResponse;
    }

    public String getMarshalledResponse() {
        return marshalledResponse;
    }
}
