/*
 * Supplies the Template-specific hooks of the generic item handler: defaults from a prototype
 * bean, a refusal of every child item, and checks on the device and bundle properties. Structure
 * validation reads the device list from the configuration service held in the only instance field,
 * which the constructor sets. Data validation requires the item's subtype to name a known
 * ItemType. getKeys reports one fixed key.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ConfigurationBusinessService;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.business.service.extension.AbstractItemHandler;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.MessageBundledFoundationDataException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.configuration.Device;
import com.galdalor.portal.foundation.domain.configuration.DeviceConfiguration;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

public class TemplateHandler extends AbstractItemHandler<Template> {
    /**
     * Logs each rejected template at info level just before the matching exception is thrown.
     */
    private static final StrictLogger LOGGER =
            LoggerFactory.PS.logger(TemplateHandler.class);
    private static final Set<String> KEYS;

    /**
     * Set once in the constructor. It supplies the device configuration that
     * validateStructureForType reads each time it runs.
     */
    private ConfigurationBusinessService configurationBusinessService;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("templateHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Autowired
    public TemplateHandler(@Qualifier("portalDao") PortalDao portalDao,
                           @Qualifier("itemDao") ItemDao itemDao,
                           TemplateDao templateDao,
                           @Qualifier("itemHelper") ItemHelper itemHelper,
                           @Qualifier("securityHelper") SecurityHelper securityHelper,
                           TagDao pTagDao,
                           UUIDGenerationService pUuidGenService,
                           DeletedPageItemDao pDeletedPageItemDao,
                           @Qualifier("configurationBusinessService")
                               ConfigurationBusinessService pConfigurationBusinessService,
                           ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao,
                pUuidGenService, pDeletedPageItemDao, pApplicationConfiguration);
        configurationBusinessService = pConfigurationBusinessService;
    }

    @Override
    protected void addDefaults(Template pItem) {
        // Merges the "templateDefaults" bean into the item. The merge's return value is not used,
        // so only changes made on pItem itself take effect.
        Template templateWithDefaults =
                (Template) applicationContext.getBean("templateDefaults");
        itemHelper.mergeOnlyCreateMissingProperties(pItem, templateWithDefaults);
    }

    @Override
    protected void onBeforeAddChild(Template pParent, Item pItem)
            throws FoundationStructureException {
        // Rejects every child, whatever its type: the parent and child names are logged, and then
        // the exception is thrown.
        LOGGER.info("A Template can not have children elements. (template: {}, child: {})",
                pParent.getName(), pItem.getName());
        throw new FoundationStructureException(
                "A Template can not have children elements. (template: "
                        + pParent.getName() + ", child:" + pItem.getName() + ")");

    }

    @Override
    public void validateStructureForType(Template pItem) throws FoundationStructureException {

        // A DefaultDevice property must exist, and its value's text must be non-blank. Otherwise
        // control goes to the final else branch and the template is rejected.
        if (null != pItem.getProperty("DefaultDevice")
                && StringUtils.hasText(pItem.getProperty("DefaultDevice")
                .getValue().toString())) {
            String defaultDevice =
                    pItem.getProperty("DefaultDevice").getValue().toString();
            DeviceConfiguration deviceConfiguration =
                    configurationBusinessService.getDeviceConfiguration();
            // Scans the configured devices for one whose type equals the default device name,
            // stopping at the first match.
            List<Device> devices = deviceConfiguration.getDevices();
            boolean deviceConfigurationExists = false;
            for (Device device : devices) {
                if (defaultDevice.equals(device.getType())) {
                    deviceConfigurationExists = true;
                    break;
                }
            }
            // "Web" is accepted even when no configured device has that type. For example,
            // DefaultDevice "Web" with an empty device list passes, while "Tablet" passes only if
            // some configured device has type "Tablet".
            if (!(defaultDevice.equals("Web"))
                    && !deviceConfigurationExists) {
                LOGGER.info("The template with name {} must specify a correct default device",
                        pItem.getName());
                throw new FoundationStructureException(
                        "A template " + pItem.getName()
                                + " must specify one of the three devices as the default");
            }
            // The device name doubles as a property key: DefaultDevice "Web" requires a property
            // named "Web" whose value is non-blank text giving the template file. The value is
            // cast to String for that test.
            BasePropertyValue property = pItem.getProperty(defaultDevice);
            if (null == property || null == property.getValue()
                    || !StringUtils.hasText((String) property.getValue())) {
                LOGGER.info("Default device property has no file set for the Template {}",
                        pItem.getName());
                throw new FoundationStructureException(
                        "Default device has no template file set for item: " + pItem.getName());
            } else {
                // BundleName is checked only after the device's file property has passed, so a
                // template lacking both reports the missing file first.
                if (null == pItem.getProperty("BundleName")
                        ||  !StringUtils.hasText(pItem.getProperty("BundleName").getValue().toString())) {
                    LOGGER.info("No Bundle Name set for the Template {}",
                            pItem.getName());
                    throw new FoundationStructureException(
                            "A template must specify a value for the 'BUNDLE_NAME_KEY' property. "
                                    + "Template: " + pItem.getName());
                }
            }
        } else {
            // Reached when DefaultDevice is absent or its text is blank.
            LOGGER.info("No Default Device assigned for the Template {}", pItem.getName());
            throw new FoundationStructureException(
                    "A template " + pItem.getName()
                            + " must specify a value for the 'DEFAULT_DEVICE_NAME_KEY' property");
        }
    }

    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {
        // The subtype must be recognised by ItemType.fromString. Otherwise a message-bundled
        // exception is raised with key error.validation.template.type, and its one argument is the
        // bracketed, comma-separated list of every ItemType constant.
        if (ItemType.fromString(pItem.getSubType()) == null) {
            throw new MessageBundledFoundationDataException("error.validation.template.type",
                    new Object[] {Arrays.asList(ItemType.values()).toString() });
        }
    }

    /**
     * Returns the shared unmodifiable KEYS set, whose only element is "templateHandler".
     */
    public Set<String> getKeys() {
        return KEYS;
    }

}
