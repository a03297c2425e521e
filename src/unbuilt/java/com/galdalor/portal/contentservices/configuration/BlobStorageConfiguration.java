/*
 * Decides where document content is stored and how much of it may be held in memory, using the
 * storage and maxMemoryLength properties under contentservices.blob. getProviderClass maps the
 * storage value to a content stream DAO class and falls back to the database one, with a warning,
 * for unknown values; getMaxMemoryLength parses the raw string, with a default for blank input.
 */
package com.galdalor.portal.contentservices.configuration;

import com.galdalor.buildingblocks.context.ContextScoped;
import com.galdalor.portal.contentservices.repository.dao.hibernate.impl.ContentStreamFileSystemDao;
import com.galdalor.portal.contentservices.repository.dao.hibernate.impl.ContentStreamHibernateDao;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Configuration for binary resources masters.
 */
@Component
@ContextScoped
@ConfigurationProperties(prefix = "contentservices.blob")
public class BlobStorageConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlobStorageConfiguration.class);
    private static final long DEFAULT_MAX_MEMORY_LEGTH = 500_000L;
    private String storage;
    private String maxMemoryLength;

    public Class<?> getProviderClass() {
        // The match is exact and case-sensitive, so "Database" takes the default branch; a null
        // storage makes the string switch throw NullPointerException.
        switch (storage) {
            case "database":
                return ContentStreamHibernateDao.class;
            case "filesystem":
                return ContentStreamFileSystemDao.class;
            default:
                LOGGER.warn("Storage type [{}] for documents content is not supported. Using default [database] one.Make sure that the [contentservices.blob.storage] property is correctly set.", storage);
                return ContentStreamHibernateDao.class;
        }
    }

    public long getMaxMemoryLength() {
        // Blank or null gives 500000; any other text must be a plain long, e.g. "1048576", or
        // parseLong throws NumberFormatException.
        return StringUtils.isBlank(maxMemoryLength) ? DEFAULT_MAX_MEMORY_LEGTH : Long.parseLong(maxMemoryLength);
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public void setMaxMemoryLength(String maxMemoryLength) {
        this.maxMemoryLength = maxMemoryLength;
    }
}
