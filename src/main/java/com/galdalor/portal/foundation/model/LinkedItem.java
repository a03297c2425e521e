package com.galdalor.portal.foundation.model;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.util.List;
import java.util.Map;

/*
 * POJO which represents a Dashboard linked item as a parent of a list of children 
 * representing the slot items of the linked item in the conceptual model
 */
public class LinkedItem {
    /**
     * Raw child entries as key/value maps, kept apart from the typed children list; both can be
     * set independently.
     */
    private List<Map<String, Object>> childList;
    private boolean canEdit;
    /**
     * Tab bar and top banner flags are held as strings, not booleans, so callers must compare text
     * values.
     */
    private String canShowTabBar;
    private String canShowTopBanner;
    private String name;
    private Item selectedChild;
    private String contextPath;
    /**
     * Exposed as getUuid/setUuid, so the bean property is "uuid" despite the field name.
     */
    private String uUid;
    /**
     * Only stored here; nothing in this class consults it when children is filled.
     */
    private boolean fetchAllChildren;
    private List<Item> children;
    
    public List<Map<String, Object>> getChildList() {
        return childList;
    }
    public void setChildList(final List<Map<String, Object>> pChildList) {
        childList = pChildList;
    }
    
    public boolean isCanEdit() {
        return canEdit;
    }
    /**
     * The setter is named setEdit, not setCanEdit, so bean tools pairing it with isCanEdit by name
     * will not match it.
     */
    public void setEdit(final boolean pCanEdit) {
        canEdit = pCanEdit;
    }
    
    public String getCanShowTabBar() {
        return canShowTabBar;
    }
    public void setCanShowTabBar(final String pCanShowTabBar) {
        canShowTabBar = pCanShowTabBar;
    }
    
    public String getCanShowTopBanner() {
        return canShowTopBanner;
    }
    public void setCanShowTopBanner(final String pCanShowTopBanner) {
        canShowTopBanner = pCanShowTopBanner;
    }

    public String getName() {
        return name;
    }
    public void setName(final String pName) {
        name = pName;
    }
    /**
     * @return the selectedChild
     */
    public Item getSelectedChild() {
        return selectedChild;
    }
    /**
     * @param pSelectedChild the selectedChild to set
     */
    public void setSelectedChild(final Item pSelectedChild) {
        selectedChild = pSelectedChild;
    }
    /**
     * @param pContextPath the contextPath to set
     */
    public void setContextPath(final String pContextPath) {
        contextPath = pContextPath;
    }
    /**
     * @return the contextPath
     */
    public String getContextPath() {
        return contextPath;
    }
    /**
     * @return the uUid
     */
    public String getUuid() {
        return uUid;
    }
    /**
     * @param pUuid the uUid to set
     */
    public void setUuid(final String pUuid) {
        uUid = pUuid;
    }
    /**
     * @return the fetchAllChildren
     */
    public boolean isFetchAllChildren() {
        return fetchAllChildren;
    }
    /**
     * @param pFetchAllChildren the fetchAllChildren to set
     */
    public void setFetchAllChildren(final boolean pFetchAllChildren) {
        fetchAllChildren = pFetchAllChildren;
    }
    /**
     * @return the children
     */
    public List<Item> getChildren() {
        return children;
    }
    /**
     * @param pChildren the children to set
     */
    public void setChildren(final List<Item> pChildren) {
        children = pChildren;
    }
}
