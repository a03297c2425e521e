package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;

/**
 * Caching provider implementation for PortalManager application. It only wires the parent class with the
 * PortalManager specific cache managers.
 */
@Component("pmCacheProvider")
public class PortalManagerCacheProviderImpl extends FoundationCacheProviderImpl implements FoundationCacheProvider {

	/**
	 * Both qualifiers pick the PortalManager cache beans, so this provider stays separate from any
	 * other Spring or Ehcache manager of the same type in the context.
	 */
	@Autowired
	public PortalManagerCacheProviderImpl(@Qualifier("pmCacheManager") CacheManager springCacheManager,
			@Qualifier("pmEhCache") net.sf.ehcache.CacheManager ehCacheCacheManager) {
		// The parent class gets both managers and holds all caching behaviour; this class only
		// chooses which beans it receives.
		super(springCacheManager, ehCacheCacheManager);
	}

}
