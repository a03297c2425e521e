/*
 * Handles template items: it fills missing properties from a defaults bean, forbids children
 * entirely, requires the item's sub-type to name a known ItemType, and validates the device and
 * bundle properties a template needs. Structure validation reads the DefaultDevice property and
 * looks it up in the device configuration from configurationBusinessService. It then requires a
 * non-blank property keyed by that device name and a non-blank BundleName property. Each failed
 * check logs at info level and throws FoundationStructureException, so the first missing piece
 * stops validation. The configuration service is the only collaborator kept here; the rest go to
 * the base class.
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

/**
 * An {@link ItemHandler} responsible for the handling of base information, data type validation,
 * structure validation and additional {@link Item} functionality of type {@link ItemType#TEMPLATE}.
 * 
 * 
 */
public class TemplateHandler extends AbstractItemHandler<Template> {

    /**
     * Logger for the info messages written just before each structure exception.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(TemplateHandler.class);

    /**
     * Read-only one-element set holding "templateHandler", shared by every getKeys call.
     */
    private static final Set<String> KEYS;

    /**
     * Supplies the device configuration read during structure validation; it is assigned once, in
     * the constructor.
     */
    private ConfigurationBusinessService configurationBusinessService;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("templateHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * TemplateHandler constructor
     * 
     * @param portalDao
     *            PortalDao implementation
     * @param itemDao
     *            ItemDao implementation
     * @param itemHelper
     *            ItemHelper implementation
     * @param securityHelper
     *            SecurityHelper implementation
     * @param pUuidGenService
     *            UUIDGenerationService implementation
     * @param pDeletedPageItemDao
     *            DeletedPageItemDao implementation
     * @param pConfigurationBusinessService
     *            ConfigurationBusinessService implementation
     */
    @Autowired
    public TemplateHandler(@Qualifier("portalDao") PortalDao portalDao,
            @Qualifier("itemDao") ItemDao itemDao, TemplateDao templateDao,
            @Qualifier("itemHelper") ItemHelper itemHelper,
            @Qualifier("securityHelper") SecurityHelper securityHelper, final TagDao pTagDao,
            final UUIDGenerationService pUuidGenService,
            final DeletedPageItemDao pDeletedPageItemDao,
            @Qualifier("configurationBusinessService") final ConfigurationBusinessService pConfigurationBusinessService,
            final ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao, pUuidGenService,
                pDeletedPageItemDao, pApplicationConfiguration);
        // Stored here because the base constructor does not take this service.
        configurationBusinessService = pConfigurationBusinessService;
    }

    @Override
    protected void addDefaults(final Template pItem) {
        // The cast assumes the "templateDefaults" bean is a Template, and the bean is fetched
        // again on each call.
        final Template templateWithDefaults = (Template) applicationContext
                .getBean("templateDefaults");
        // The merge result is discarded, so this relies on the helper changing pItem itself,
        // unlike the portal handler, which keeps the returned item.
        itemHelper.mergeOnlyCreateMissingProperties(pItem, templateWithDefaults);
    }

    @Override
    protected void onBeforeAddChild(final Template pParent, final Item pItem)
            throws FoundationStructureException {

        // never add children to a template
        LOGGER.info("A Template can not have children elements. (template: {}, child: {})",
                pParent.getName(), pItem.getName());
        // The exception is thrown whatever the child's type, so no child can pass this hook; the
        // rejection is logged at info rather than warn level.
        throw new FoundationStructureException("A Template can not have children elements. "
                + "(template: " + pParent.getName() + ", child:" + pItem.getName() + ")");
    }

    @Override
    protected void validateDataTypeSpecific(final Item pItem) throws FoundationDataException {
        // A null from fromString marks an unknown sub-type. The exception then carries every
        // ItemType constant, formatted by Arrays.asList(...).toString() as a bracketed,
        // comma-separated list.
        if (ItemType.fromString(pItem.getSubType()) == null) {
            throw new MessageBundledFoundationDataException("error.validation.template.type",
                    Arrays.asList(ItemType.values()).toString());
        }
    }

    @Override
    public void validateStructureForType(final Template pItem) throws FoundationStructureException {
        // Here we must validate that the Template has a defaultDevice property value, that the
        // "Default Device" type exists, at least one valid Bundle has been selected for the Default
        // Device chosen.
        if (pItem.getProperty("DefaultDevice") != null
                && StringUtils.hasText(pItem.getProperty("DefaultDevice")
                        .getValue().toString())) {
            // The blank check above makes this non-empty text. It is used both to find the device
            // and as the name of the property that holds that device's template file.
            final String defaultDevice = pItem.getProperty("DefaultDevice")
                    .getValue().toString();
            final DeviceConfiguration deviceConfiguration = configurationBusinessService
                    .getDeviceConfiguration();
            // A device matches only when its type equals the default device string exactly, case
            // included; the scan stops at the first match.
            final List<Device> devices = deviceConfiguration.getDevices();
            boolean deviceConfigurationExists = false;
            for (final Device device : devices) {
                if (defaultDevice.equals(device.getType())) {
                    deviceConfigurationExists = true;
                    break;
                }
            }
            // "Web" is accepted even when no configured device has that type, while any other
            // value must match a configured device. For example, DefaultDevice "Tablet" with
            // device types "Web" and "Mobile" fails here, but "Web" passes even with an empty
            // device list.
            if (!defaultDevice.equals("Web") && !deviceConfigurationExists) {
                LOGGER.info("The template with name {} must specify a correct default device",
                        pItem.getName());
                throw new FoundationStructureException("A template " + pItem.getName()
                        + " must specify one of the three devices as the default");
            }
            // The property named after the device must hold non-blank String text; for example,
            // DefaultDevice "Mobile" requires a property named "Mobile" with a value.
            final BasePropertyValue property = pItem.getProperty(defaultDevice);
            if (property == null || property.getValue() == null
                    || !StringUtils.hasText((String) property.getValue())) {
                LOGGER.info("Default device property has no file set for the Template {}",
                        pItem.getName());
                throw new FoundationStructureException("Default device has no template file "
                        + "set for item: " + pItem.getName());
            }
            // This check comes last, so a template missing both its device file and its bundle
            // name reports only the device file problem.
            if (pItem.getProperty("BundleName") == null
                    || !StringUtils.hasText(pItem.getProperty("BundleName").getValue()
                            .toString())) {
                LOGGER.info("No Bundle Name set for the Template {}", pItem.getName());
                throw new FoundationStructureException("A template must specify a value for the "
                        + "'BUNDLE_NAME_KEY' property. " + "Template: "
                        + pItem.getName());
            }
        } else {
            // Reached when the DefaultDevice property is absent or its value is blank text.
            LOGGER.info("No Default Device assigned for the Template {}", pItem.getName());
            throw new FoundationStructureException("A template "
                    + pItem.getName()
                    + " must specify a value for the 'DEFAULT_DEVICE_NAME_KEY' property");
        }
    }

    @Override
    public Set<String> getKeys() {
        // Returns the shared KEYS constant.
        return KEYS;
    }
}
