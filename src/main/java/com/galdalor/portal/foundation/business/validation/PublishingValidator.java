package com.galdalor.portal.foundation.business.validation;

import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

/**
 * This is the interface that describes one or more classes that will validate the items passed in.
 * <p/>
 * An implementation might be registered using the Spring {@link org.springframework.context.ApplicationContext}.
 */
public interface PublishingValidator {
    /**
     * Validates the provided ItemRefs, and returns a ValidationResult containing all items that failed to validate
     * along with the reason of failed validation.
     *
     * @param pItemRefs to validate
     * @return the result of validation
     * @throws com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException
     *          in case one of the items cannot be found in order to verify it
     */
    ValidationResult validate(ItemRefs pItemRefs) throws ItemNotFoundException;


    /**
     * Validates the references in the provided ContentItemRefs to Items.
     * <p/>
     * Published items that refer to the input list will be included in the Validation Result.
     *
     * @param pContentItemRefs - list of content references.
     * @return result of validation
     */
    ValidationResult validateContentReferences(ContentItemRefs pContentItemRefs);


    /**
     * Get the validation name. Typically this means returning a short description of what
     * it is that the validator validates.
     *
     * @return name
     */
    String getValidationName();

}
