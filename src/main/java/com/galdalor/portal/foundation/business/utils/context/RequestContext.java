package com.galdalor.portal.foundation.business.utils.context;

import com.galdalor.portal.foundation.domain.caching.UrlLevelCacheEntity;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.VirtualExtensionData;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * Interface for a way of passing along state between layers during a single request.
 */
public interface RequestContext extends Serializable {

    /**
     * Returns a {@code Map<String, String>} with a rendered item names as a key and selected item name as a value.
     *
     * @return {@link Map}
     */
    Map<String, String> getSelectedChildMap();

    /**
     * Returns name a selected item from a {@code rendered} item.
     * @param pParentItemName {@link String} name of a {@code rendered} item.
     * @return a selected item name as a {@link String}.
     */
    String getSelectedChild(String pParentItemName);

    /**
     * Determine if the item is part of the selected items during a rendering.
     * @param parentItemName name of item parent.
     * @param itemName name of requested item.
     * @return is an item a selected during a rendering.
     */
    boolean isASelectedChild(String parentItemName, String itemName);

    /**
     * Sets fetching of the item children is on globally (e.g. design mode).
     * @param alwaysFetchChildren state of {@code AlwaysFetchChildren}.
     */
    void setAlwaysFetchChildren(boolean alwaysFetchChildren);

    /**
     * Checks if an item has to reach children.
     * @param itemName name of item that would be checked.
     * @return check if an item has to reach children.
     */
    boolean fetchAllChildren(String itemName);

    /**
     * Adds a renered name of item that has a selected item in a rendering.
     * @param parentItemName parent's name of item.
     * @param selectedChild {@link String} name of child
     */
    void addSelectedChild(String parentItemName, String selectedChild);

    /**
     * Adds an item name and value to fetch children map.
     * @param itemName name of item.
     * @param value value of item.
     */
    void addFetchAllChildren(String itemName, String value);

    /**
     * Parse a items states {@code String}.
     * @param pState an item state in format {@link String}.
     */
    void parseState(String pState);

    /**
     * Get url that was requested at the begining of a request.
     *
     * @return the original requested url.
     */
    String getOriginalRequestedUrl();

    /**
     * Sets requested url.
     * @param pOriginalRequestedUrl original requested url.
     */
    void setOriginalRequestedUrl(String pOriginalRequestedUrl);

    /**
     * Getter for authorities cache key.
     * @return authorities cache key
     */
    String getAuthoritiesCacheKey();

    /**
     * Sets authorities cache key.
     * @param pAuthoritiesCacheKey authorities cache key.
     */
    void setAuthoritiesCacheKey(String pAuthoritiesCacheKey);

    /**
     * Returns a urlToState Cache key.
     * @return urlToState Cache Key.
     */
    String getUrlToStateCacheKey();

    /**
     * Sets urlToState Cache key.
     * @param urlToStateCacheKey urlToState Cache Key.
     */
    void setUrlToStateCacheKey(String urlToStateCacheKey);

    /**
     * Getter for url level cache entity.
     * @return cache entity.
     */
    UrlLevelCacheEntity getUrlLevelCacheEntity();

    /**
     * Sets a url level cache entity.
     * @param pUrlLevelCacheEntity cache entity.
     */
    void setUrlLevelCacheEntity(UrlLevelCacheEntity pUrlLevelCacheEntity);

    /**
     * Checks if url can be cached.
     * @return can a url be cached.
     */
    boolean isUrlCacheable();

    /**
     * Sets url cacheable.
     * @param pUrlCacheable is url cacheable.
     */
    void setUrlCacheable(boolean pUrlCacheable);

    /**
     * Determines if system is in design mode or not.
     * @return true if design mode is on.
     */
    boolean isDesignMode();

    /**
     * Sets design mode for system.
     * @param pDesignMode true if design mode have to be on.
     */
    void setDesignMode(boolean pDesignMode);

    /**
     * Sets virtual extension data.
     * @param pVirtualExtensionData {@link VirtualExtensionData}
     */
    void setVirtualExtensionData(VirtualExtensionData pVirtualExtensionData);

    /**
     * Gets aggregated data about virtual extensions.
     * @return {@link VirtualExtensionData}
     */
    VirtualExtensionData getVirtualExtensionData();

    /**
     * Determines Dev mode is on or off.
     * @return Dev mode is on.
     */
    boolean isDevMode();

    /**
     * Sets dev mode.
     * @param pDevMode if dev mode is on
     */
    void setDevMode(boolean pDevMode);

    /**
     * Sets a link that is currently selected.
     * @param currentLink link that is currently selected.
     */
    void setCurrentLink(Link currentLink);

    /**
     * Gets a linkd that is currently selected.
     * @return a link that is currently selected.
     */
    Link getCurrentLink();

    /**
     * Set context path.
     * @param contextPath context path
     */
    void setContextPath(String contextPath);

    /**
     * Gets a context path.
     * @return context path.
     */
    String getContextPath();

    /**
     * Gets current locale.
     * @return current locale.
     */
    Locale getLocale();

    /**
     * Sets current local.
     * @param pLocale locale that have to be set.
     */
    void setLocale(Locale pLocale);

}
