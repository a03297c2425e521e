package com.galdalor.portal.foundation.presentation.controller;

/**
 * Per-portal entry of the {@link ImportForm}.
 */
public class ImportFormItem {

    /**
     * Defaults mean an entry created lazily during binding imports the portal without overriding
     * it.
     */
    private Boolean importIt = true; // Import the portal
    private Boolean deleteIt = false; // Override the existing portal

    public Boolean getImportIt() {
        return importIt;
    }

    public void setImportIt(Boolean importIt) {
        this.importIt = importIt;
    }

    public Boolean getDeleteIt() {
        return deleteIt;
    }

    public void setDeleteIt(Boolean pDeleteIt) {
        this.deleteIt = pDeleteIt;
    }
}
