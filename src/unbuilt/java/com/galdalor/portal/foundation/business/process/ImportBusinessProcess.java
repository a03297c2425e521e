package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.business.exceptions.ImportException;
import com.galdalor.portal.foundation.domain.export.ExportBundle;

import java.io.File;
import java.util.List;

/**
 * Entry points for importing portals and bundles, either from the file system or from supplied
 * bundles.
 */
public interface ImportBusinessProcess {

    /**
     * Imports all the portals from the file system configured in config server
     * folder.
     * 
     * @throws ImportException
     */
    public void importPortalFromFileSystem()
        throws ImportException;

    /**
     * Imports bundle.
     * 
     * @param bundle
     *            {@link ExportBundle}
     * @throws ImportException
     */
    void importBundle(final ExportBundle bundle)
        throws ImportException;

    /**
     * Imports a list of exported bundles. The bundles must be on PRODUCTION
     * stage. A <code>JOB</code> will be scheduled to complete the import
     * process. The returned list contains the <code>jobIds</code> of the
     * scheduled jobs.
     * 
     * @param files
     * @param importBundleDir
     * @param bundles
     * @throws ImportException
     */
    List<String> importBundles(final File files, final File importBundleDir, final String[] bundles)
        throws ImportException;

    /**
     * Cancels the current import, and initates a rollback on the import. The
     * rollback will reset the state of the environment to what it was before
     * the import was initiated.
     */
    void cancelImport();
}
