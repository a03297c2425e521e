/*
 * Stores and returns Spring Resource objects by a string key.
 */
package com.galdalor.portal.foundation.integration.resource;

import org.springframework.core.io.Resource;

public interface ResourceCacheManager {

	Resource get(String key);

	void store(String key, Resource resource);
}
