/*
 * Checks an export bundle's templates, server containers and server widgets for property values
 * that point at context-root resources, and reports each such resource the root resource reader
 * says does not exist. The public validate hands each item list to a per-list pass, which walks
 * each item's property definitions. All passes fill one shared response, which is capped at ten
 * missing resources.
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


  @Autowired
  @Qualifier("rootResourceReader")
  private ResourceReader resourceReader;

  private static final String RESOURCE_PATH_PREFIX = "$(contextRoot)";
  private static final int MISSING_RESOURCES_LIMIT = 10;

  /**
   * Validate the given export bundle
   *
   * @return the response listing the missing resources
   */
  @Override
  public ImportValidatorResponse validate(ExportBundle exportBundle) {
    ImportValidatorResponse importValidatorResponse = new ImportValidatorResponse();
    // Lists are checked in this order, so once the cap is hit the report favours templates, then
    // containers, then widgets.
    validate(importValidatorResponse, exportBundle.getTemplates());
    validate(importValidatorResponse, exportBundle.getServerContainers());
    validate(importValidatorResponse, exportBundle.getServerWidgets());
    return importValidatorResponse;
  }

  private void validate(
      ImportValidatorResponse importValidatorResponse, List<? extends Item> items) {
    for (Item item : items) {
      validate(importValidatorResponse, item.getPropertyDefinitions().values());
    }
  }

  private void validate(
      ImportValidatorResponse importValidatorResponse,
      Collection<PropertyDefinition> propertyDefinitions) {
    for (PropertyDefinition propertyDefinition : propertyDefinitions) {
      // This check runs before each definition, and each definition adds at most one entry, so the
      // list stops at exactly ten. Later items are still iterated but return here at once.
      if (limitReached(importValidatorResponse)) {
        return;
      }
      BasePropertyValue baseValue = propertyDefinition.getValue();
      if (baseValue != null) {
        String stringValue = baseValue.getInternalValue().trim();
        if (StringUtils.startsWith(stringValue, RESOURCE_PATH_PREFIX)) {
          //remove prefix from path
          String resourcePath = stringValue.substring(RESOURCE_PATH_PREFIX.length() + 1);
          if (!resourceReader.exists(new CanonicalPath(resourcePath))) {
            importValidatorResponse
                .addResource(new ImportValidatorResponse.MissingResource(resourcePath));
          }
        }
      }
    }
  }

  private boolean limitReached(ImportValidatorResponse importValidatorResponse) {
    // An equality test is enough because the check before each addition keeps the list from
    // growing past the limit.
    return importValidatorResponse.getMissingResource().size() == MISSING_RESOURCES_LIMIT;
  }

  /**
   * Set resourceReader for this instance
   */
  public void setResourceReader(ResourceReader resourceReader) {
    this.resourceReader = resourceReader;
  }

  /**
   * Get resourceReader for this instance
   *
   * @return resourceReader
   */
  public ResourceReader getResourceReader() {
    return resourceReader;
  }
}
