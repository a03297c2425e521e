/*
 * Declares export of a whole portal into an ExportBundle and of a single item within a portal as a
 * raw byte package.
 */
package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.export.ExportBundle;

public interface ExportBusinessProcess {
    /**
     * Two flags choose whether binary data is included and whether content is externalized.
     */
    ExportBundle exportPortal(final String portalId, final boolean binaryData, final boolean externalizeContent)
        throws ItemNotFoundException;

    byte[] exportItemPackage(final String portalId, final String itemId)
        throws ItemNotFoundException, FoundationDataException;
}
