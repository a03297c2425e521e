/*
 * Scans the property values of templates, server containers, server widgets and server content
 * types in an export bundle. It looks for paths under $(contextRoot) and records each one the root
 * resource reader cannot find. The public validate passes each list to a per-item loop, which
 * hands each item's property definitions to the inner loop that does the checking. All of them
 * write into one shared response, and collection stops after ten missing resources.
 */
package com.galdalor.portal.foundation.business.importer.validate;

import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ImportValidatorImpl implements ImportValidator {

    /**
     * Paths beginning with this prefix are never checked against the resource reader.
     */
    private static final String SERVICES_PREFIX = "services/";

    /**
     * The inner loop checks the count before each property, so the response holds at most ten
     * entries; once that is reached, every later call returns at once.
     */
    private static final int MISSING_RESOURCES_LIMIT = 10;

    @Autowired
    @Qualifier("rootResourceReader")
    private ResourceReader resourceReader;

    @Override
    public ImportValidatorResponse validate(final ExportBundle exportBundle) {
        ImportValidatorResponse importValidatorResponse = new ImportValidatorResponse();

        // Templates are checked first, so when the limit is hit, their missing paths take
        // precedence over those of later kinds.
        validate(importValidatorResponse, exportBundle.getTemplates());
        validate(importValidatorResponse, exportBundle.getServerContainers());
        validate(importValidatorResponse, exportBundle.getServerWidgets());
        validate(importValidatorResponse, exportBundle.getServerContentTypes());

        return importValidatorResponse;
    }

    private void validate(
            final ImportValidatorResponse importValidatorResponse, final List<? extends Item> items) {

        for (Item item : items) {
            // The raw cast lets the map's values pass as a Collection of PropertyDefinition.
            validate(importValidatorResponse, (Collection) item.getPropertyDefinitions().values());
        }
    }

    private void validate(
            final ImportValidatorResponse importValidatorResponse,
            final Collection<PropertyDefinition> propertyDefinitions) {

        for (PropertyDefinition propertyDefinition : propertyDefinitions) {
            if (limitReached(importValidatorResponse)) {
                return;
            }
            BasePropertyValue baseValue = propertyDefinition.getValue();
            if (baseValue == null) {
                continue;
            }
            String stringValue = baseValue.getInternalValue().trim();
            if (StringUtils.startsWith(stringValue, "$(contextRoot)")) {
                // Skips the marker plus the one character after it: '$(contextRoot)/static/app.js'
                // gives 'static/app.js'.
                String resourcePath = StringUtils.substring(stringValue, "$(contextRoot)".length() + 1);

                // The prefix test runs first, so a path such as 'services/x' never reaches the
                // reader.
                if (!StringUtils.startsWith(resourcePath, SERVICES_PREFIX)
                        && !resourceReader.exists(new CanonicalPath(resourcePath))) {

                    importValidatorResponse.addResource(new ImportValidatorResponse.MissingResource(resourcePath));
                }
            }
        }
    }

    private boolean limitReached(ImportValidatorResponse importValidatorResponse) {
        // Equality is enough because each loop pass adds at most one entry, and only after this
        // check.
        return importValidatorResponse.getMissingResource().size() == MISSING_RESOURCES_LIMIT;
    }

    public void setResourceReader(final ResourceReader resourceReader) {
        this.resourceReader = resourceReader;
    }

    public ResourceReader getResourceReader() {
        return resourceReader;
    }
}
