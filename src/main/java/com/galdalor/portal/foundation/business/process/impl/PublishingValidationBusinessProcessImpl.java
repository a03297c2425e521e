/*
 * Runs every registered publishing validator over a set of item refs and returns only the results
 * that report invalid entries, each tagged with its validator's name. Content reference checks go
 * straight to the dependency validator.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.foundation.business.process.PublishingValidationBusinessProcess;
import com.galdalor.portal.foundation.business.validation.PublishingValidator;
import com.galdalor.portal.foundation.business.validation.impl.PublishingValidatorRegistry;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("publishingValidationBusinessProcess")
public class PublishingValidationBusinessProcessImpl implements PublishingValidationBusinessProcess {

    private final PublishingValidatorRegistry publishingValidatorRegistry;

    /**
     * Injected by field rather than through the constructor, so it is set only after construction;
     * validateContentReferences depends on it.
     */
    @Autowired
    private PublishingValidator publishingDependencyValidator;

    @Autowired
    public PublishingValidationBusinessProcessImpl(
            final PublishingValidatorRegistry publishingValidatorRegistry) {
        this.publishingValidatorRegistry = publishingValidatorRegistry;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<ValidationResult> validate(final ItemRefs itemRefs) throws ItemNotFoundException {
        final List<ValidationResult> validationResults = new ArrayList<ValidationResult>();
        // Validators run in the order the registry returns them. An exception from any of them
        // ends the loop and propagates, so no list is returned.
        for (final PublishingValidator validator : publishingValidatorRegistry.getPublishingValidators()) {
            final ValidationResult validationResult = validator.validate(itemRefs);
            // Results with nothing invalid are dropped, so an empty list means every validator
            // passed.
            if (validationResult.hasInvalid()) {
                validationResult.setValidationName(validator.getValidationName());
                validationResults.add(validationResult);
            }
        }

        return validationResults;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ValidationResult validateContentReferences(final ContentItemRefs contentRefs) {
        // Only the dependency validator is consulted here, not the registry.
        return publishingDependencyValidator.validateContentReferences(contentRefs);
    }

}
