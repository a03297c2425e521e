/*
 * Holds the mutable state gathered while handling a requested URL: the URL, locale, context path,
 * current link, cache keys and flags, design and dev modes, and which child is selected under each
 * parent. parseState fills the selected-child map from a comma-separated state string through
 * addSelectedChild, and getSelectedChild and isASelectedChild read it back. fetchAllChildren
 * combines a global switch with per-item overrides. Every other member is a plain stored value
 * with no checks.
 */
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

public class RequestContextImpl implements RequestContext {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(RequestContextImpl.class);

    private String originalRequestedUrl;

    private Locale locale;

    // Cache info
    private boolean isUrlCacheable;
    private String authoritiesCacheKey;
    private String urlToStateCacheKey;

    /**
     * Design mode, dev mode and always-fetch-children all start as false until a setter turns them
     * on.
     */
    private boolean designMode = false;

    private VirtualExtensionData virtualExtensionData = null;

    private boolean devMode = false;

    private UrlLevelCacheEntity urlLevelCacheEntity;

    private boolean alwaysFetchChildren = false;

    /**
     * Per-item overrides read by fetchAllChildren; only the exact value "false" turns fetching
     * off, so an entry with any other value acts like no entry.
     */
    private Map<String, String> fetchAllChildrenMap = new HashMap<String, String>();

    /**
     * Maps a parent item name to its selected child's name; a later put for the same parent
     * replaces the earlier one, so the last choice wins.
     */
    private Map<String, String> selectedChildMap = new HashMap<String, String>();

    private Link currentLink;

    private String contextPath;

    @Override
    public Map<String, String> getSelectedChildMap() {
        return selectedChildMap;
    }

    @Override
    public String getSelectedChild(String pParentItemName) {
        // Returns null for a parent that has no selection.
        return selectedChildMap.get(pParentItemName);
    }

    @Override
    public boolean isASelectedChild(String pParentItemName, String pItemName) {
        boolean isASelectedChild = false;
        // pItemName must not be null; a parent with no selection gives null here, which never
        // equals a name, so the result is false.
        String selectedChild = getSelectedChild(pParentItemName);
        if (pItemName.equals(selectedChild)) {
            isASelectedChild = true;
        }
        return isASelectedChild;
    }

    @Override
    public void addSelectedChild(String pParentItemName, String pSelectedChild) {
        LOGGER.debug("Add selected child        {} - {}", pParentItemName, pSelectedChild);
        selectedChildMap.put(pParentItemName, pSelectedChild);
        LOGGER.debug("Size selectedChildren list {}", selectedChildMap.size());
    }

    @Override
    public void setAlwaysFetchChildren(boolean pAlwaysFetchChildren) {
        alwaysFetchChildren = pAlwaysFetchChildren;
    }

    @Override
    public void addFetchAllChildren(String pItemName, String pValue) {
        fetchAllChildrenMap.put(pItemName, pValue);
    }

    @Override
    public boolean fetchAllChildren(String pItemName) {
        // When the global flag is true the map is not consulted. Otherwise the answer is true
        // unless the item's entry is exactly "false": no entry gives true, "no" gives true,
        // "false" gives false.
        boolean fetchAllChildren = alwaysFetchChildren;
        if (!fetchAllChildren) {
            String value = fetchAllChildrenMap.get(pItemName);
            if ("false".equals(value)) {
                fetchAllChildren = false;
            } else {
                fetchAllChildren = true;
            }
        }
        return fetchAllChildren;
    }

    @Override
    public void parseState(String pState) {
        // pState must not be null. Splitting on commas comes before cleanup, so
        // {"nav":selectedChild:"home","side":selectedChild:"x"} gives two pieces, each cleaned
        // separately.
        String[] states = pState.split(",");
        for (String state : states) {
            // Strips braces, double quotes and their percent-encoded form, so
            // {"nav":selectedChild:"home" becomes nav:selectedChild:home.
            String tmpStates = state.replaceAll("\\{|\\}|\"|\\%22", "");
            String[] tempStatesObject = tmpStates.split(":selectedChild:");
            // Exactly one separator is required. split drops trailing empty strings, so
            // "nav:selectedChild:" yields one element and is logged and skipped, as is a piece
            // with no separator; the other pieces are still parsed.
            if (tempStatesObject.length == 2) {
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
    public void setOriginalRequestedUrl(String pOriginalRequestedUrl) {
        originalRequestedUrl = pOriginalRequestedUrl;
    }

    @Override
    public String getAuthoritiesCacheKey() {
        return authoritiesCacheKey;
    }

    @Override
    public void setAuthoritiesCacheKey(String pAuthoritiesCacheKey) {
        authoritiesCacheKey = pAuthoritiesCacheKey;
    }

    @Override
    public UrlLevelCacheEntity getUrlLevelCacheEntity() {
        return urlLevelCacheEntity;
    }

    @Override
    public void setUrlLevelCacheEntity(UrlLevelCacheEntity pUrlLevelCacheEntity) {
        urlLevelCacheEntity = pUrlLevelCacheEntity;
    }

    @Override
    public boolean isUrlCacheable() {
        return isUrlCacheable;
    }

    @Override
    public void setUrlCacheable(boolean pUrlCacheable) {
        isUrlCacheable = pUrlCacheable;
    }

    @Override
    public boolean isDesignMode() {
        return designMode;
    }

    @Override
    public void setDesignMode(boolean pDesignMode) {
        designMode = pDesignMode;
    }

    @Override
    public void setVirtualExtensionData(VirtualExtensionData pVirtualExtensionData) {
        virtualExtensionData = pVirtualExtensionData;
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
    public void setDevMode(boolean pDevMode) {
        devMode = pDevMode;
    }

    @Override
    public Link getCurrentLink() {
        return currentLink;
    }

    @Override
    public void setCurrentLink(Link currentLink) {
        this.currentLink = currentLink;
    }

    @Override
    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    @Override
    public String getContextPath() {
        return this.contextPath;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(Locale pLocale) {
        locale = pLocale;
    }

    @Override
    public String getUrlToStateCacheKey() {
        return urlToStateCacheKey;
    }

    @Override
    public void setUrlToStateCacheKey(String urlToStateCacheKey) {
        // Stored as given, with no check or derivation, like the other setters here.
        this.urlToStateCacheKey = urlToStateCacheKey;
    }
}
