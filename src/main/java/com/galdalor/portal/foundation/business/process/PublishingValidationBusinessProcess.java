package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.List;

/**
 * Process related to validate publishing source for publishing through API.
 */
public interface PublishingValidationBusinessProcess {
    /**
     * Validate content from the source environment. Check if these content
     * references are present in content service in given source environment.
     * 
     * @param itemRefs
     *            Item references that contains content references as well.
     * @return the list of validation results.
     * @throws ItemNotFoundException
     */
    List<ValidationResult> validate(ItemRefs itemRefs) throws ItemNotFoundException;
    
    /**
     * Validate content from the source environment. Check if resource id is present in content service.
     * 
     * @param contentItemRefs
     *            content item references.
     * 
     * @return {@link ValidationResult}
     */
    ValidationResult validateContentReferences(ContentItemRefs contentItemRefs);
}
