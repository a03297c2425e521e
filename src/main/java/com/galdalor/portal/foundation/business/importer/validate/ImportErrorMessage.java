/*
 * An error message that can also carry the ImportValidatorResponse listing missing resources, so a
 * failed import validation can be reported with both the text and the paths.
 */
package com.galdalor.portal.foundation.business.importer.validate;

import com.galdalor.portal.foundation.domain.model.ErrorMessage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ImportErrorMessage extends ErrorMessage {
    @XmlElement
    private ImportValidatorResponse importValidatorResponse;

    public ImportErrorMessage() {
        super();
    }

    public ImportErrorMessage(final String message) {
        super(message);
    }

    /**
     * The other constructors leave the response null, so readers of getImportValidatorResponse
     * must allow for that.
     */
    public ImportErrorMessage(final String message, final ImportValidatorResponse importValidatorResponse) {
        super(message);
        this.importValidatorResponse = importValidatorResponse;
    }

    public ImportValidatorResponse getImportValidatorResponse() {
        return importValidatorResponse;
    }
}
