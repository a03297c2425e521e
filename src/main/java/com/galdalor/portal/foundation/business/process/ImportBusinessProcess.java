package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.business.exceptions.ImportException;
import com.galdalor.portal.foundation.domain.export.ExportBundle;

import java.io.File;
import java.util.List;

/**
 * Handles import of portals and export bundles.
 */
public interface ImportBusinessProcess {
  
  /**
   * Import a single export bundle.
   * 
   * @param exportBundle
   * @throws ImportException
   */
  void importBundle(ExportBundle exportBundle) throws ImportException;
  
  /**
   * Import all bundles in a folder.
   * 
   * @param destFolder
   * @param itemTypeFolder
   * @param filter
   * @throws ImportException
   */
  List<String> importBundles(File destFolder, File itemTypeFolder, String[] filter)
      throws ImportException;
  
  /**
   * Import portals from the file system.
   */
  void importPortalFromFileSystem() throws ImportException;
  
}
