/*
 * Holds the parsed proxy configuration as lists of pipe, cache, fallback cache and data provider
 * settings, plus one EhCache setting. Add methods append to the lists, and lookup methods scan
 * them in insertion order, comparing names or ids without regard to case and returning the first
 * match or null. getPipeConfig chooses the pipe for a request, either by explicit name or by
 * matching the request URL against each pipe's URL patterns.
 */
package com.galdalor.portal.ptc.config;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.common.matching.PatternMatcher;
import com.galdalor.portal.ptc.common.matching.WildcardPatternMatcher;
import com.galdalor.portal.ptc.config.element.CacheConfigImpl;
import com.galdalor.portal.ptc.config.element.DataProviderConfig;
import com.galdalor.portal.ptc.config.element.EhCacheConfig;
import com.galdalor.portal.ptc.config.element.FallbackCacheConfig;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.config.element.URLConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ProxyConfig {

    private static final StrictLogger log = LoggerFactory.MP.logger(ProxyConfig.class);

    private EhCacheConfig ehcacheConfig;

    /**
     * Every list starts empty and is never replaced, so the getters below always return a
     * non-null, live, mutable list.
     */
    private List<PipeConfig> pipesConfig = new ArrayList<>();
    private List<CacheConfigImpl> cacheConfigs = new ArrayList<>();
    private List<FallbackCacheConfig> fallbackCacheConfigs = new ArrayList<>();
    private List<DataProviderConfig> dataProviderConfigs = new ArrayList<>();

    public PipeConfig getPipeConfigByName(String name) {
        for (PipeConfig pipeConfig : pipesConfig) {
            String pipeName = pipeConfig.getName();
            // Pipes with a null or empty name are skipped, so an empty search name never matches.
            // If two pipes differ only in case, the earlier one wins.
            if (StringUtils.isNotEmpty(pipeName) && pipeName.equalsIgnoreCase(name)) {
                return pipeConfig;
            }
        }
        return null;
    }

    public CacheConfigImpl getCacheConfigByReferenceId(String id) {
        for (CacheConfigImpl cacheConfig : cacheConfigs) {
            String cacheRefId = cacheConfig.getRefId();
            // Same rule as the pipe lookup: empty reference ids are skipped and the first
            // case-insensitive match is returned.
            if (StringUtils.isNotEmpty(cacheRefId) && cacheRefId.equalsIgnoreCase(id)) {
                return cacheConfig;
            }
        }

        return null;
    }

    public DataProviderConfig getDataProviderConfigById(String id) {
        for (DataProviderConfig dataProviderConfig : dataProviderConfigs) {
            String providerId = dataProviderConfig.getId();

            // A null id returns null, because equalsIgnoreCase(null) is false.
            if (StringUtils.isNotEmpty(providerId) && providerId.equalsIgnoreCase(id)) {
                return dataProviderConfig;
            }
        }

        return null;
    }

    public void addPipeConfig(PipeConfig pipeConfig) {
        pipesConfig.add(pipeConfig);

    }

    public List<PipeConfig> getPipesConfig() {
        // Returns the internal list itself, so callers can add or remove pipes without going
        // through addPipeConfig.
        return pipesConfig;
    }

    public void addCacheConfig(CacheConfigImpl cacheConfig) {
        cacheConfigs.add(cacheConfig);
    }

    public List<CacheConfigImpl> getCacheConfigs() {
        return cacheConfigs;
    }

    public void addFallbackCacheConfig(FallbackCacheConfig fallbackCacheConfig) {
        fallbackCacheConfigs.add(fallbackCacheConfig);
    }

    public List<FallbackCacheConfig> getFallbackCacheConfigs() {
        return fallbackCacheConfigs;
    }

    public FallbackCacheConfig getFallbackCacheConfigById(String fallbackCacheId) {
        // Unlike the other lookups, a null id is rejected here instead of producing null.
        if (fallbackCacheId == null) {
            throw new IllegalArgumentException("fallbackCacheId should not be null");
        }

        for (FallbackCacheConfig fallbackCacheConfig : fallbackCacheConfigs) {
            String currentFallbackCacheId = fallbackCacheConfig.getRefId();

            // The comparison runs the other way round from the other lookups: the argument must be
            // non-empty, so an empty id returns null even when an entry has an empty ref id.
            if (StringUtils.isNotEmpty(fallbackCacheId) && fallbackCacheId.equalsIgnoreCase(currentFallbackCacheId)) {
                return fallbackCacheConfig;
            }
        }

        return null;
    }

    public void addDataProviderConfig(DataProviderConfig dataProviderConfigs) {
        this.dataProviderConfigs.add(dataProviderConfigs);
    }

    public List<DataProviderConfig> getDataProviderConfigs() {
        return dataProviderConfigs;
    }

    public PipeConfig getPipeConfig(String pipeName, String url) {
        List<PipeConfig> pipesConfig = this.getPipesConfig();

        // An explicit pipe name takes precedence over URL matching. An unknown name throws instead
        // of falling back to the URL.
        if (pipeName != null) {
            PipeConfig pipeConfig = this.getPipeConfigByName(pipeName);
            if (pipeConfig != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Matched pipe name is " + pipeConfig.getName() + ".");
                    log.debug("Incoming URL is " + url + ".");
                }

                return pipeConfig;
            }
            else {
                throw new ProxyConfigurationException("No pipe with the name [" + pipeName + "] was found in configuration");
            }
        }
        else {

            // Compare URI with allowable URL's of configured pipes
            PatternMatcher patternMatcher = new WildcardPatternMatcher();

            String requestedUrl = url;

            if (requestedUrl == null) {
                // A missing URL is matched as the empty string, so only patterns that accept an
                // empty string can match it.
                requestedUrl = "";
            }

            // Pipes are tried in configuration order, and within a pipe its URLs in list order, so
            // the first matching pattern decides; pipes without a URL setting are skipped.
            for (PipeConfig pipeConfig : pipesConfig) {
                URLConfig urlConfig = pipeConfig.getUrlConfig();
                if (urlConfig != null) {
                    List<String> pipeUrls = urlConfig.getValues();

                    for (final String pipeUrl : pipeUrls) {
                        if (patternMatcher.match(requestedUrl, pipeUrl)) {
                            if (log.isDebugEnabled()) {
                                log.debug("Matched pipe by URL pattern is " + pipeUrl + ".");
                            }
                            return pipeConfig;
                        }
                    }
                }
            }

            // Null means no pipe's patterns accepted the URL; callers must handle this case.
            return null;
        }
    }

    public void setEhcacheConfig(EhCacheConfig ehcacheConfig) {
        this.ehcacheConfig = ehcacheConfig;
    }

    public EhCacheConfig getEhcacheConfig() {
        return ehcacheConfig;
    }
}
