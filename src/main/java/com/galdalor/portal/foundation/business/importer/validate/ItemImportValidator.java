/*
 * Contract for checking that an export bundle's templates have their template files in a given
 * resources zip.
 */
package com.galdalor.portal.foundation.business.importer.validate;

import com.galdalor.portal.foundation.domain.export.ExportBundle;

import java.io.File;
import java.io.IOException;

public interface ItemImportValidator {

    ImportValidatorResponse validate(final ExportBundle exportBundle, final File itemResourcesZip)
            throws IOException;

}
