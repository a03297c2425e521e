/*
 * Handles link items through three checks that run, in the same order, before both create and
 * update. The section name is checked against reserved keywords. A friendly Url on state and
 * redirect links must be valid and unique according to the link DAO. The order property is
 * normalized into a double-typed "order" entry. Structure validation adds template checking on top
 * of the inherited container checks, only links may be added as children of a link, and missing
 * properties are filled from a "linkDefaults" bean taken from the application context.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.business.utils.LinkUtils;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemConflictException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.DoublePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.LinkDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

public class LinkDefinitionHandler extends AbstractBaseContainerHandler<Link> {

    private static final String SECTION_NAME_PROPERTY = "sectionName";
    /**
     * Legacy capitalized key. validateOrderProperty moves its value into the lowercase "order"
     * property and deletes this one.
     */
    private static final String OLD_ORDER_PROPERTY = "Order";

    private static final Set<String> KEYS;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("linkDefinitionHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Kept as a LinkDao so the Url uniqueness query is available. The same object is also passed
     * to the parent constructor.
     */
    private LinkDao linkDao;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(LinkDefinitionHandler.class);

    @SuppressWarnings("VisibilityModifier")
    @Autowired
    public LinkDefinitionHandler(@Qualifier("portalDao") PortalDao portalDao, @Qualifier("linkDao") LinkDao pLinkDao,
            TemplateDao pTemplateDao, @Qualifier("itemHelper") ItemHelper pItemHelper,
            @Qualifier("securityHelper") SecurityHelper pSecurityHelper, TagDao pTagDao,
            UUIDGenerationService pUuidGenService, DeletedPageItemDao pDeletedPageItemDao,
            ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, pLinkDao, pTemplateDao, pItemHelper, pSecurityHelper, pTagDao, pUuidGenService,
                pDeletedPageItemDao, pApplicationConfiguration);
        linkDao = pLinkDao;
    }

    @Override
    protected void addDefaults(Link pItem) {
        // The cast throws ClassCastException if the bean registered under this name is not a Link.
        // The bean only supplies property values merged into pItem.
        final Link linkDefaults = (Link) applicationContext.getBean("linkDefaults");
        itemHelper.mergeOnlyCreateMissingProperties(pItem, linkDefaults);
    }

    @Override
    protected void onBeforeAddChild(Link pParent, Item pItem) throws FoundationStructureException {
        // Compares item types, so any non-link child, such as a page or widget, is logged with the
        // parent's context name and name and then rejected.
        if (pItem.getItemType() != ItemType.LINK) {
            LOGGER.warn(LogEvents.WARN.LINK_CHILD_HIERARCHY_VIOLATED, pParent.getContextItemName(), pParent.getName());
            throw new FoundationStructureException("A Link [" + pParent.getContextItemName() + "-" + pParent.getName()
                    + "] can only contain another Link.");
        }
    }

    @Override
    public void validateStructureForType(Link pItem) throws FoundationStructureException {
        // The inherited container checks run first, so a structural failure there is reported
        // before the template is validated and set.
        super.validateStructureForType(pItem);
        validateAndSetTemplate(pItem);
    }

    @Override
    protected void preCreate(String pContextItemName, Link pItem) throws ItemNotFoundException, ItemLockedException {
        // The inherited pre-create step runs first. The link checks below run only if it returns
        // without throwing, and any of them can still abort the create.
        super.preCreate(pContextItemName, pItem);

        // Check for forbidden keywords in the section name
        validateSectionName(pItem);
        validateFriendlyUrl(pItem, false);
        validateOrderProperty(pItem);
    }

    @Override
    protected void preUpdate(Link pItem) throws ItemNotFoundException, ItemLockedException {
        super.preUpdate(pItem);

        // Check for forbidden keywords in the section name
        validateSectionName(pItem);
        validateFriendlyUrl(pItem, true);
        validateOrderProperty(pItem);
    }

    /**
     * isUpdate only chooses the verb in the exception text: "set" on create, "updated" on update.
     * The checks themselves are the same on both paths.
     */
    private void validateFriendlyUrl(Link link, boolean isUpdate) throws ItemConflictException {
        String action = "set";
        if (isUpdate) {
            action = "updated";
        }
        // A missing "Url" yields null, and hasText also rejects blank text, so only state or
        // redirect links with a non-blank Url are checked. The reserved-keyword test runs before
        // the DAO query, so an invalid Url fails with FoundationIllegalArgumentException without a
        // uniqueness lookup.
        final String friendlyUrl = link.getProperty("Url", (String) null);

        // only validate path if the link is a state link or redirect and friendly Url exists
        if ((link.isStateLink() || link.isRedirect()) && StringUtils.hasText(friendlyUrl) && friendlyUrl != null) {

            // check if url is valid and not reserved
            if (!LinkUtils.isValidFriendlyUrl(friendlyUrl)) {
                LOGGER.debug("The Url property set on the Link {} contains one of the reserved foundation server keywords",
                        link.getName());
                throw new FoundationIllegalArgumentException("The Url property " + action + " on the Link " + link.getName()
                        + " contains one of the reserved foundation server keywords");
            } else {
                // validate if the url is unique
                if (!linkDao.isUrlUnique(friendlyUrl, link)) {
                    // Reached only for a Url that passed the keyword check but that the DAO
                    // reports as not unique. The link itself is passed to the DAO along with the
                    // Url.
                    LOGGER.debug("The Url property set for the Link {} is non-unique.", link.getName());
                    throw new ItemConflictException("The Url property " + action + " on the Link " + link.getName()
                            + " is not unique");
                }
            }
        }
    }

    private void validateSectionName(final Link pLink) throws FoundationIllegalArgumentException {
        if (pLink != null) {
            // A link without a section name passes. A present one is checked through its internal
            // string value, and a reserved keyword is logged at error level and refused.
            final BasePropertyValue sectionNameProperty = pLink.getProperty(SECTION_NAME_PROPERTY);
            if (sectionNameProperty != null) {
                if (!LinkUtils.isValidSectionName(sectionNameProperty.getInternalValue())) {
                    LOGGER.error(LogEvents.ERROR.LINK_DEFINITION_INVALID_SECTION_NAME, sectionNameProperty.getInternalValue());
                    throw new FoundationIllegalArgumentException("Link section name, '" + sectionNameProperty.getInternalValue()
                            + "', contains one of the reserved foundation server keywords");
                }
            }
        }
    }

    /**
     * Validate the order property, if set in "Order" or "order"
     *
     * @param pLink link to validate
     */
    @Override
    public void validateOrderProperty(final Link pLink) {
        // Example: a link with "Order" = "3" and no "order" loses "Order" and gains "order" as a
        // DoublePropertyValue of 3.0. When both keys exist, the "Order" value wins and overwrites
        // "order". A null link, or one with neither key, is left unchanged.
        if (pLink != null) {
            BasePropertyValue orderProperty = pLink.getProperty(OLD_ORDER_PROPERTY);
            // Links may still carry the old "Order" property; migrate it to "order".
            if (orderProperty == null) {
                orderProperty = pLink.getProperty("order");
            } else {
                pLink.getPropertyDefinitions().remove(OLD_ORDER_PROPERTY);
            }
            if (orderProperty != null) {
                final Double propertyValue = getOrderProperty(orderProperty);
                final PropertyDefinition propertyDefinition = pLink.getPropertyDefinition("order");
                if (propertyDefinition != null) {
                    final BasePropertyValue property = propertyDefinition.getValue();
                    // A non-double value is retyped and given the number as text through
                    // String.valueOf; for example, a string "2" becomes type "double" with value
                    // "2.0". A value already typed double receives the Double directly.
                    if (!"double".equals(property.getType())) {
                        property.setType("double");
                        property.setValue(String.valueOf(propertyValue));
                    } else {
                        property.setValue(propertyValue);
                    }
                    propertyDefinition.setValue(property);
                } else {
                    pLink.setProperty(new PropertyDefinition("order", new DoublePropertyValue(propertyValue)));
                }
            }
        }
    }

    /**
     * Unparsable text such as "abc" or "" is logged at debug level and becomes 0.0, so a bad order
     * value does not abort validation.
     */
    private Double getOrderProperty(final BasePropertyValue orderProperty) {
        Double propertyValue;
        try {
            propertyValue = Double.parseDouble(orderProperty.getInternalValue());
        } catch (NumberFormatException e) {
            LOGGER.debug("Cannot cast from String to Double for Order property {}", orderProperty.getInternalValue());
            // Fall back to 0 when the value is not a number
            propertyValue = 0.0;
        }
        return propertyValue;
    }

    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

}
