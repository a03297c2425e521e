/*
 * Checks that each template in an export bundle has the per-device template files its properties
 * point to inside the item resources zip. It loads every device type with its fallbacks from the
 * configuration and lists the zip's entry names. Then, for each template and device type, it
 * builds the expected path and records those not found. Both sides are compared in the platform's
 * separator form.
 */
package com.galdalor.portal.foundation.business.importer.validate;

import com.galdalor.portal.foundation.business.service.ConfigurationBusinessService;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.configuration.Device;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.model.Template;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ItemImportValidatorImpl implements ItemImportValidator {

    private static final String PREFIX = "static";

    private static final String SOY_SUFFIX = ".soy";

    @Autowired
    @Qualifier("configurationBusinessService")
    private ConfigurationBusinessService configurationBusinessService;

    @Override
    public ImportValidatorResponse validate(final ExportBundle exportBundle, final File itemResourcesZip)
            throws IOException {

        // Read once before the loop. A type listed twice, such as a device's own type also given
        // as another's fallback, can report the same missing path twice.
        List<String> deviceTypes = getDeviceTypes();

        ImportValidatorResponse importValidatorResponse = new ImportValidatorResponse();
        List<Template> templates = exportBundle.getTemplates();

        List<String> resourcePaths = getResourcePaths(itemResourcesZip);

        for (Template template : templates) {
            // An absent BundleName gives an empty string, and the built path then has two
            // separators in a row.
            String bundleName = getPropertyValue(template, "BundleName");

            for (String deviceType : deviceTypes) {
                // Each device type name doubles as a property name on the template; a blank or
                // absent value means no file is expected for that device.
                String deviceTypePropertyValue = getPropertyValue(template, deviceType);

                if (StringUtils.hasText(deviceTypePropertyValue)) {
                    // On a Unix-like system, bundle 'Main' and value 'layouts/home' give
                    // 'static/Main/layouts/home.soy'.
                    String resourcePath =
                            PREFIX + File.separator + bundleName + File.separator
                                    + FilenameUtils.separatorsToSystem(deviceTypePropertyValue) + SOY_SUFFIX;

                    // A linear search over all entry names, run once for each expected path.
                    if (!resourcePaths.contains(resourcePath)) {
                        importValidatorResponse.addResource(new ImportValidatorResponse.MissingResource(resourcePath));
                    }
                }
            }
        }
        return importValidatorResponse;
    }

    private List<String> getResourcePaths(final File itemResourcesZip)
            throws IOException {

        List<String> resourcePaths = new ArrayList<String>();
        ZipFile zipFile = new ZipFile(itemResourcesZip.getAbsolutePath());
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                // Zip entry names use '/'; converting them to the system separator makes them
                // comparable with the paths built in validate.
                resourcePaths.add(FilenameUtils.separatorsToSystem(entries.nextElement().getName()));
            }
        } finally {
            // Closing in finally releases the zip even when reading its entries throws.
            zipFile.close();
        }
        return resourcePaths;
    }

    /**
     * Returns an empty string when the definitions map, the property or its value is missing, so
     * the caller's hasText test skips it.
     */
    private String getPropertyValue(final Template template, final String propertyName) {
        String result = "";
        Map<String, PropertyDefinition> propertyDefinitions = template.getPropertyDefinitions();
        if (propertyDefinitions != null) {
            PropertyDefinition propertyDefinition = propertyDefinitions.get(propertyName);
            if (propertyDefinition != null && propertyDefinition.getValue() != null) {
                result = propertyDefinition.getValue().getInternalValue();
            }
        }
        return result;
    }

    private List<String> getDeviceTypes() {
        List<String> deviceTypes = new ArrayList<String>();

        List<Device> devices = configurationBusinessService.getDeviceConfiguration().getDevices();
        for (Device device : devices) {
            deviceTypes.add(device.getType());
            List<String> fallbackTypes = device.getFallbackTypes();
            if (fallbackTypes != null) {
                deviceTypes.addAll(device.getFallbackTypes());
            }
        }
        return deviceTypes;
    }
}
