/*
 * Collects everything configured for one pipe: its name, URL values, request filters, response
 * filters, request transforms, response transform sequences, error and cache-miss response
 * transforms, two cache settings and a data provider. The lists start empty and grow only through
 * the add methods, which append in call order. The getters hand back the live lists, so callers
 * can also change them directly. Scalar settings stay null until their setters run, and computeId
 * derives an identifier from the name or the URL values.
 */
package com.galdalor.portal.ptc.config.element;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PipeConfig {

	private String name;
	private URLConfig urlConfig;
	/**
	 * Each list is created here and never reassigned, so its getter never returns null and the add
	 * methods need no null check.
	 */
	private List<RequestFilterConfig> requestFiltersConfig = new ArrayList<>();
	private List<ResponseFilterConfig> responseFiltersConfig = new ArrayList<>();
	private List<RequestTransformConfig> requestTransformsConfig = new ArrayList<>();
	private List<ResponseTransformSequenceConfig> responseTransformSequenceConfigs = new ArrayList<>();
	private List<ResponseTransformConfig> errorResponseTransformConfigs = new ArrayList<>();
	private List<ResponseTransformConfig> cacheMissResponseTransformConfigs = new ArrayList<>();
	/**
	 * Two independent cache settings: this one is read through getCacheConfigImpl,
	 * rawResponseCacheConfig through its own accessors.
	 */
	private CacheConfigImpl cacheConfigImpl;
	private CacheConfigImpl rawResponseCacheConfig;
	private DataProviderConfig dataProviderConfig;

	public URLConfig getUrlConfig() {
		return this.urlConfig;
	}

	public List<RequestFilterConfig> getRequestFiltersConfig() {
		return this.requestFiltersConfig;
	}

	public List<ResponseFilterConfig> getResponseFiltersConfig() {
		return this.responseFiltersConfig;
	}

	public List<RequestTransformConfig> getRequestTransformsConfig() {
		return this.requestTransformsConfig;
	}

	public List<ResponseTransformSequenceConfig> getResponseTransformSequenceConfigs() {
		return this.responseTransformSequenceConfigs;
	}

	public List<ResponseTransformConfig> getErrorResponseTransformConfigs() {
		return errorResponseTransformConfigs;
	}

	public List<ResponseTransformConfig> getCacheMissResponseTransformConfigs() {
		return this.cacheMissResponseTransformConfigs;
	}

	public CacheConfigImpl getCacheConfigImpl() {
		return this.cacheConfigImpl;
	}

	public void setUrlConfig(final URLConfig urlConfig) {
		this.urlConfig = urlConfig;
	}

	public void addRequestFilterConfig(final RequestFilterConfig requestFilterConfig) {
		this.requestFiltersConfig.add(requestFilterConfig);
	}

	public void addResponseFilterConfig(final ResponseFilterConfig responseFilterConfig) {
		this.responseFiltersConfig.add(responseFilterConfig);
	}

	public void addRequestTransformConfig(final RequestTransformConfig requestTransformConfig) {
		this.requestTransformsConfig.add(requestTransformConfig);
	}

	public void addResponseTransformSequenceConfig(
			final ResponseTransformSequenceConfig responseTransformSequenceConfig) {
		this.responseTransformSequenceConfigs.add(responseTransformSequenceConfig);
	}

	public void addErrorResponseTransformConfig(final ResponseTransformConfig responseTransformConfig) {
		this.errorResponseTransformConfigs.add(responseTransformConfig);
	}

	public void addCacheMissResponseTransformConfig(final ResponseTransformConfig responseTransformConfig) {
		this.cacheMissResponseTransformConfigs.add(responseTransformConfig);
	}

	public void setCacheConfigImpl(final CacheConfigImpl cacheConfigImpl) {
		this.cacheConfigImpl = cacheConfigImpl;
	}

	public DataProviderConfig getDataProviderConfig() {
		return dataProviderConfig;
	}

	/**
	 * Any DataProviderConfig is accepted here, including the deprecated HttpProxyConfig subtype.
	 */
	public void setDataProviderConfig(DataProviderConfig httpProxyConfig) {
		this.dataProviderConfig = httpProxyConfig;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CacheConfigImpl getRawResponseCacheConfig() {
		return rawResponseCacheConfig;
	}

	public void setRawResponseCacheConfig(CacheConfigImpl rawResponseCacheConfig) {
		this.rawResponseCacheConfig = rawResponseCacheConfig;
	}

	/**
	 * A non-empty name wins; a null or empty name falls back to the toString of the URL values,
	 * e.g. "[a, b]" for an ArrayList holding a and b. With no name and no URLConfig set, urlConfig
	 * is null and this throws NullPointerException.
	 */
	public String computeId() {
		String pipeName = getName();
		if (StringUtils.isNotEmpty(pipeName)) {
			return pipeName;
		}
		URLConfig urlConfig = getUrlConfig();
		return urlConfig.getValues().toString();
	}
}
