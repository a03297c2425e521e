package com.galdalor.portal.contentservices.business.publishing;

import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;

/**
 * Validation for publish/unpublish operation
 */
public interface PublishingValidationBusinessProcess {

    /**
     * Validate publication
     *
     * @param contentItemRefs - all selected items to be sent with publication. For unpublish this must be a subset of
     * all published items.
     */
    ValidationResult validate(ContentItemRefs contentItemRefs);
}
