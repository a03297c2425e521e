package com.galdalor.portal.foundation.business.integration;

import com.galdalor.portal.foundation.domain.versioning.VersionBundle;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;

/**
 * Version based preview time extension of {@link UnsecuredItemDao}.  Implementations of this interface return content
 * relevant to the version bundle that was set as a preview context (see
 * {@link #setPreviewContext(VersionBundle, boolean)}).   
 * 
 *
 */
public interface PreviewItemDao extends UnsecuredItemDao {

    /**
     * Set a {@link VersionBundle} to preview - in the context of the preview version, and when called on the same
     * thread as this method was called. 
     * 
     * @param pageBundle the page bundle to set as the context
     * @param pageExtendsFromMasterPage is versionBundle a page bundle and the page extends from a master page
     */
    void setPreviewContext(VersionBundle pageBundle, boolean pageExtendsFromMasterPage);

    /**
     * @return true if we are in a preview session while the page extends from a master
     *         page, false otherwise
     */
    boolean isInMasterPagePreviewingMode();

    /**
     * Clear the currently set preview context. 
     */
    void clearPreviewContext();

}
