package com.galdalor.portal.foundation.business.utils.context;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.domain.caching.UrlLevelCacheEntity;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.VirtualExtensionData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of {@link RequestContext}.
 */
public class RequestContextImpl implements RequestContext {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(RequestContextImpl.class);

    /**
     * Url that was requested at the beginning of a request.
     */
    private String originalRequestedUrl;
    private Locale locale;

    /**
     * A flag indicating if this is must be cached, depending on the requested URL.
     */
    private boolean isUrlCacheable;

    /**
     * The key generated for the authorities cache.
     */
    private String authoritiesCacheKey;

    /**
     * A key for getting cached data from the urlToStateCache.
     */
    private String urlToStateCacheKey;

    /** Design mode flag. */
    private boolean designMode = false;
    /** Transports virtual extension data in design mode. */
    private VirtualExtensionData virtualExtensionData = null;
    /** Dev mode flag. */
    private boolean devMode = false;
    /** Url level cache entity. */
    private UrlLevelCacheEntity urlLevelCacheEntity;

    /** Makes service layer fetch every node even if it was planed for lazy fetch  */
    private boolean alwaysFetchChildren = false;

    /**
     * Map to keep flags about which nodes in the tree should fetch all children.
     * Default value for the flag is true! Nodes should be added only when they should not fetch all children.
     */
    private Map<String, String> fetchAllChildrenMap = new HashMap<String, String>();

    /**
     * Map where item names are using as keys and  with a selected item names as values.
     */
    private Map<String, String> selectedChildMap = new HashMap<String, String>();

    private Link currentLink;

    /** Context path. */
    private String contextPath;

    @Override
    public Map<String, String> getSelectedChildMap() { return selectedChildMap; }

    @Override
    public String getSelectedChild(final String pParentItemName) { return selectedChildMap.get(pParentItemName); }

    @Override
    public boolean isASelectedChild(final String pParentItemName, final String pItemName) {

        boolean isASelectedChild = false;

        String selectedChild = getSelectedChild(pParentItemName);

        // Called on pItemName, so a null selected child gives false, but a null item name throws
        // NullPointerException.
        if (pItemName.equals(selectedChild)) {
            isASelectedChild = true;
        }

        return isASelectedChild;
    }

    @Override
    public void addSelectedChild(final String pParentItemName, final String pSelectedChild) {

        LOGGER.debug("Add selected child        {} - {}", pParentItemName, pSelectedChild);

        // Each parent keeps one selected child; a later call for the same parent replaces the
        // earlier one.
        selectedChildMap.put(pParentItemName, pSelectedChild);

        LOGGER.debug("Size selectedChildren list {}", selectedChildMap.size());
    }

    @Override
    public void setAlwaysFetchChildren(final boolean pAlwaysFetchChildren) {
        alwaysFetchChildren = pAlwaysFetchChildren;
    }

    @Override
    public void addFetchAllChildren(final String pItemName, final String pValue) {

        // Only the exact string "false" turns fetching off for an item; any other value, or none
        // at all, leaves it on.
        fetchAllChildrenMap.put(pItemName, pValue);
    }

    @Override
    public boolean fetchAllChildren(final String pItemName) {

        // When the global flag is set, the per-item map is ignored, so even items stored as
        // "false" fetch all children.
        boolean fetchAllChildren = alwaysFetchChildren;
        // only consult the map when fetching all children is not forced globally
        if (!fetchAllChildren) {
            String value = fetchAllChildrenMap.get(pItemName);

            // A missing key gives null here, which falls to true, matching the default described
            // on the map.
            if ("false".equals(value)) {
                fetchAllChildren = false;
            } else {
                fetchAllChildren = true;
            }
        }
        return fetchAllChildren;
    }

    @Override
    public void parseState(final String pState) {

        // Entries are separated by commas, so item names that contain a comma cannot be parsed
        // from the state.
        String[] states = pState.split(",");

        for (String state : states) {

            // Strips braces, plain quotes and url-encoded quotes ("%22"); for example
            // "{\"a\":selectedChild:\"b\"}" becomes "a:selectedChild:b".
            String tmpStates = state.replaceAll("\\{|\\}|\"|\\%22", "");

            // An entry becomes a pair only when it holds exactly one ":selectedChild:" marker with
            // text on both sides. Other entries are logged and skipped, and parsing goes on with
            // the rest.
            String[] tempStatesObject = tmpStates.split(":selectedChild:");

            if (tempStatesObject.length == 2) {
                // Parsed pairs go through addSelectedChild, so a later entry for the same parent
                // replaces an earlier one.
                addSelectedChild(tempStatesObject[0], tempStatesObject[1]);
            } else {
                LOGGER.warn(LogEvents.WARN.FAILED_TO_PARSE_STATE, state);
            }
        }
    }

    @Override
    public String getOriginalRequestedUrl() {
        return originalRequestedUrl;
    }

    @Override
    public void setOriginalRequestedUrl(final String pOriginalRequestedUrl) {
        this.originalRequestedUrl = pOriginalRequestedUrl;
    }

    @Override
    public String getAuthoritiesCacheKey() {
        return authoritiesCacheKey;
    }

    @Override
    public void setAuthoritiesCacheKey(final String pAuthoritiesCacheKey) {
        this.authoritiesCacheKey = pAuthoritiesCacheKey;
    }

    @Override
    public UrlLevelCacheEntity getUrlLevelCacheEntity() {
        return urlLevelCacheEntity;
    }

    @Override
    public void setUrlLevelCacheEntity(final UrlLevelCacheEntity pUrlLevelCacheEntity) {
        this.urlLevelCacheEntity = pUrlLevelCacheEntity;
    }

    @Override
    public boolean isUrlCacheable() {
        return isUrlCacheable;
    }

    @Override
    public void setUrlCacheable(final boolean pUrlCacheable) {
        this.isUrlCacheable = pUrlCacheable;
    }

    @Override
    public boolean isDesignMode() {
        return designMode;
    }

    @Override
    public void setDesignMode(final boolean pDesignMode) {
        this.designMode = pDesignMode;
    }

    @Override
    public void setVirtualExtensionData(final VirtualExtensionData pVirtualExtensionData) {
        this.virtualExtensionData = pVirtualExtensionData;
    }

    @Override
    public VirtualExtensionData getVirtualExtensionData() {
        return virtualExtensionData;
    }

    @Override
    public boolean isDevMode() {
        return devMode;
    }

    @Override
    public void setDevMode(final boolean pDevMode) {
        this.devMode = pDevMode;
    }

    @Override
    public Link getCurrentLink() {
        return currentLink;
    }

    @Override
    public void setCurrentLink(final Link currentLink) {
        this.currentLink = currentLink;
    }

    @Override
    public void setContextPath(final String contextPath) {
        this.contextPath = contextPath;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(final Locale pLocale) {
        this.locale = pLocale;
    }

    @Override
    public String getUrlToStateCacheKey() {
        return urlToStateCacheKey;
    }

    @Override
    public void setUrlToStateCacheKey(String urlToStateCacheKey) {
        this.urlToStateCacheKey = urlToStateCacheKey;
    }
}
