/*
 * Declares two export contracts: a whole portal returned as an ExportBundle, and a single catalog
 * item returned as raw bytes, with ItemNotFoundException for absent targets.
 */
package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.export.ExportBundle;

/**
 * Handles export of portals and catalog item packages.
 *
 */
public interface ExportBusinessProcess
{
   ExportBundle exportPortal(String portalId, boolean applyFilters) throws ItemNotFoundException;

   /**
    * The item is looked up by catalog id and item id together.
    */
   byte[] exportItemPackage(String catalogId, String itemId) throws ItemNotFoundException, FoundationDataException;
}
