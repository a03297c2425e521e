/*
 * Form-backing object for the import page: one pair of flags decides whether groups and users are
 * imported and another whether those options are shown, plus per-portal choices and per-file item
 * selections keyed by name. The maps default to commons-collections lazy maps, so a get for an
 * unknown key creates, stores and returns a new value, letting request binding fill nested entries
 * without preparing them first. The setters replace a map outright, as selectImport does with
 * plain HashMaps.
 */
package com.galdalor.portal.foundation.presentation.controller;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.MapUtils;

/**
 * ImportForm is a based form-object that is used to do imports from the Portal Server.
 */
public class ImportForm {

    private boolean importGroupsFlag; // Import the groups
    private boolean importUsersFlag; // import the user profiles

    private boolean showGroupsImport; // Show the groups import option
    private boolean showUsersImport; // Show the users import option

    /**
     * A missing portal name yields a new ImportFormItem with its default choices.
     */
    private Map<String, ImportFormItem> portals =
            MapUtils.lazyMap(new HashMap(),
                    FactoryUtils.instantiateFactory(ImportFormItem.class));

    /**
     * A missing file name yields a new empty HashMap of item flags.
     */
    private Map<String, Map<String, Boolean>> serverItems =
            MapUtils.lazyMap(new HashMap(),
                    FactoryUtils.instantiateFactory(HashMap.class));

    public Map<String, Map<String, Boolean>> getServerItems() {
        return serverItems;
    }

    public void setServerItems(Map<String, Map<String, Boolean>> pServerItems) {
        this.serverItems = pServerItems;
    }

    public Map<String, ImportFormItem> getPortals() {
        return portals;
    }

    public void setPortals(Map<String, ImportFormItem> pPortals) {
        this.portals = pPortals;
    }

    public boolean isImportGroupsFlag() {
        return importGroupsFlag;
    }

    public void setImportGroupsFlag(boolean pImportGroupsFlag) {
        this.importGroupsFlag = pImportGroupsFlag;
    }

    public boolean isImportUsersFlag() {
        return importUsersFlag;
    }

    public void setImportUsersFlag(boolean pImportUsersFlag) {
        this.importUsersFlag = pImportUsersFlag;
    }

    public boolean isShowGroupsImport() {
        return showGroupsImport;
    }

    public void setShowGroupsImport(boolean pShowGroupsImport) {
        this.showGroupsImport = pShowGroupsImport;
    }

    public boolean isShowUsersImport() {
        return showUsersImport;
    }

    public void setShowUsersImport(boolean pShowUsersImport) {
        this.showUsersImport = pShowUsersImport;
    }
}
