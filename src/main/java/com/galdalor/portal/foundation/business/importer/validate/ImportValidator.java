/*
 * Contract for checking an export bundle before import and returning the missing resources found.
 */
package com.galdalor.portal.foundation.business.importer.validate;

import com.galdalor.portal.foundation.domain.export.ExportBundle;

public interface ImportValidator {
    ImportValidatorResponse validate(ExportBundle exportBundle);
}
