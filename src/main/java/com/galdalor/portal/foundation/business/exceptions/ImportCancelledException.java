/*
 * Import exception whose message is always the fixed text "Import cancelled".
 */
package com.galdalor.portal.foundation.business.exceptions;

public class ImportCancelledException extends ImportException
{

    public ImportCancelledException()
    {
        super("Import cancelled");
    }
}
