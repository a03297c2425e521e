/*
 * Applies the rules for Link items on top of AbstractBaseContainerHandler. Links take missing
 * properties from a linkDefaults bean, may only hold other links as children, and have their
 * template set during structure validation. Before both create and update, each link goes through
 * the same three steps in order: its sectionName must avoid reserved keywords, a state or redirect
 * link's Url must avoid reserved keywords and be unique, and any order value is normalised into a
 * double property named order. The injected LinkDao serves both as the base class ItemDao and for
 * the URL uniqueness check.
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
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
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

/**
 * Item Handler for a {@link Link}.
 */
public class LinkDefinitionHandler extends
        AbstractBaseContainerHandler<Link> {

    /**
     * Key of an optional property; a link without it is never rejected for its section name.
     */
    private static final String SECTION_NAME_PROPERTY = "sectionName";
    /**
     * Capitalised legacy key, read before the lower-case order key. When it is present, its
     * definition is dropped and its value is moved to order.
     */
    private static final String OLD_ORDER_PROPERTY = "Order";

    /**
     * The same object as the ItemDao handed to the base class, kept with its LinkDao type so that
     * isUrlUnique can be called.
     */
    private LinkDao linkDao;

    @Autowired
    public LinkDefinitionHandler(@Qualifier("portalDao") final PortalDao portalDao,
                                 @Qualifier("linkDao") final LinkDao pLinkDao,
                                 final TemplateDao pTemplateDao,
                                 @Qualifier("itemHelper") final ItemHelper pItemHelper,
                                 @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
                                 final TagDao pTagDao,
                                 final UUIDGenerationService pUuidGenService,
                                 final DeletedPageItemDao pDeletedPageItemDao,
                                 ApplicationConfiguration pApplicationConfiguration) {
        // The cast requires the injected linkDao bean to implement ItemDao as well; otherwise
        // construction fails with ClassCastException.
        super(portalDao, (ItemDao) pLinkDao, pTemplateDao, pItemHelper, pSecurityHelper, pTagDao, pUuidGenService, pDeletedPageItemDao, pApplicationConfiguration);
        this.linkDao = pLinkDao;
    }

    @Override
    protected void addDefaults(final Link pItem) {
        // The defaults bean is looked up from the application context on each call, and a bean of
        // another type makes the cast throw ClassCastException.
        final Link linkDefaults = (Link) applicationContext.getBean("linkDefaults");
        itemHelper.mergeOnlyCreateMissingProperties(pItem, linkDefaults);
    }

    @Override
    protected void onBeforeAddChild(final Link pParent, final Item pItem)
            throws FoundationStructureException {

        // Any child type other than LINK is rejected, so a link tree holds only links. The warning
        // records the parent's context item name and name before the exception is thrown.
        if (pItem.getItemType() != ItemType.LINK) {

            LOGGER.warn(LogEvents.WARN.LINK_CHILD_HIERARCHY_VIOLATED,
                    pParent.getContextItemName(), pParent.getName());
            throw new FoundationStructureException("A Link [" + pParent.getContextItemName() + "-"
                    + pParent.getName() + "] can only contain another Link.");
        }

    }

    @Override
    public void validateStructureForType(Link pItem) throws FoundationStructureException {
        // The inherited checks run first, so a link that fails them never reaches the template
        // lookup and assignment.
        super.validateStructureForType(pItem);
        validateAndSetTemplate(pItem);
    }

    @Override
    protected void preCreate(final String pContext, final Link pItem)
            throws ItemNotFoundException, ItemLockedException {
        super.preCreate(pContext, pItem);
        // The section name is checked before the URL, so an invalid section fails without running
        // the URL uniqueness query against linkDao.
        validateSectionName(pItem);
        validateFriendlyUrl(pItem, false);
        validateOrderProperty(pItem);
    }

    @Override
    protected void preUpdate(final Link pItem) throws ItemNotFoundException, ItemLockedException {
        super.preUpdate(pItem);
        validateSectionName(pItem);
        // Passing true only changes the verb in the error messages from set to updated; the checks
        // themselves are identical for create and update.
        validateFriendlyUrl(pItem, true);
        validateOrderProperty(pItem);
    }


    /**
     * Checks the Url property only for state links or redirects whose Url has text, meaning it is
     * not null, empty or whitespace only; other links may carry any Url or none. Reserved keywords
     * are tested before uniqueness, so a reserved URL ends in FoundationIllegalArgumentException
     * without any DAO query.
     */
    private void validateFriendlyUrl(final Link link, final boolean isUpdate) throws ItemConflictException {

        String action = "set";

        if (isUpdate) {
            action = "updated";
        }

        final String friendlyUrl = link.getProperty("Url", (String) null);
        if (link.isStateLink() || link.isRedirect()) {
            if (StringUtils.hasText(friendlyUrl) && friendlyUrl != null) {
                // check that no one of the keywords associated with foundation server
                // is included in friendly URL
                if (!LinkUtils.isValidFriendlyUrl(friendlyUrl)) {
                    LOGGER.debug("The Url property set on the Link {} contains one of the reserved foundation server keywords", link.getName());
                    throw new FoundationIllegalArgumentException("The Url property " + action + " on the Link "
                            + link.getName() + " contains one of the reserved foundation server keywords");
                } else if (!linkDao.isUrlUnique(friendlyUrl, link)) {
                    LOGGER.debug("The Url property set for the Link {} is non-unique.", link.getName());
                    throw new ItemConflictException("The Url property " + action + " on the Link " + link.getName()
                            + " is not unique");
                }
            }
        }
    }

    private void validateSectionName(final Link pLink) throws FoundationIllegalArgumentException {

        // A null link passes, and so does a link without sectionName. Only a present value that
        // LinkUtils rejects is logged as an error and thrown.
        if (null != pLink) {
            final BasePropertyValue sectionNameProperty = pLink.getProperty(SECTION_NAME_PROPERTY);
            if ((null != sectionNameProperty)
                    && !LinkUtils.isValidSectionName(sectionNameProperty.getInternalValue())) {
                LOGGER.error(LogEvents.ERROR.LINK_DEFINITION_INVALID_SECTION_NAME,
                        sectionNameProperty.getInternalValue());
                throw new FoundationIllegalArgumentException("Link section name, '"
                        + sectionNameProperty.getInternalValue() + "', contains one of the reserved foundation server keywords");
            }
        }
    }

    /**
     * Normalises ordering into a double property named order. Example: a link with Order = 3 and
     * no order loses its Order definition and gains order = 3.0. If order already exists as a
     * string, its type becomes double and its value becomes the text 3.0. When both keys exist,
     * the Order value wins and overwrites order.
     */
    @Override
    public void validateOrderProperty(final Link pLink) {
        if (null != pLink) {
            // What we're going to read
            BasePropertyValue orderProperty = pLink.getProperty(OLD_ORDER_PROPERTY);

            if (orderProperty == null) {
                orderProperty = pLink.getProperty("order");
            } else {
                // The old key is removed only when it was found, so a link that only has order
                // keeps its definitions apart from the value rewrite below.
                pLink.getPropertyDefinitions().remove(OLD_ORDER_PROPERTY);
            }
            if (null != orderProperty) {
                final Double propertyValue = getOrderProperty(orderProperty);
                final PropertyDefinition propertyDefinition = pLink
                    .getPropertyDefinition("order");
                if (propertyDefinition != null) {
                    BasePropertyValue property = propertyDefinition.getValue();
                    // A non-double property first has its type switched and then receives the
                    // value as text, so 3.0 becomes the string 3.0. A property that is already
                    // double takes the Double directly.
                    if (!"double".equals(property.getType())) {
                        property.setType("double");
                        property.setValue(String.valueOf(propertyValue));
                    } else {
                        property.setValue(propertyValue);
                    }
                    propertyDefinition.setValue(property);
                } else {
                    // No order definition exists yet, so a new one is created holding the parsed
                    // value as a DoublePropertyValue.
                    pLink.setProperty(new PropertyDefinition("order",
                            new DoublePropertyValue(propertyValue)));
                }
            }
        }
    }

    /**
     * Parses the property's internal value as a double. A value that Double.parseDouble rejects,
     * such as abc or an empty string, yields 0.0 instead of an error, so a malformed order never
     * fails validation here.
     */
    private Double getOrderProperty(BasePropertyValue orderProperty) {
        final Double propertyValue;
        try {
            propertyValue = Double.parseDouble(orderProperty.getInternalValue());
        } catch (final NumberFormatException e) {
            LOGGER.debug("Cannot cast from String to Double for Order property ",
                    orderProperty.getInternalValue());
            return 0.0;
        }
        return propertyValue;
    }

    /**
     * Holds the single key linkDefinitionHandler, built once and unmodifiable, so every getKeys
     * call returns the same set.
     */
    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("linkDefinitionHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    public Set<String> getKeys() {
        return KEYS;
    }

    @Override
    protected void validateDataTypeSpecific(final Item pItem) throws FoundationDataException {
        //do nothing
    }

    /**
     * Declared after the methods that use it; this works because static fields are initialised
     * when the class loads, before any instance method runs.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS
            .logger(LinkDefinitionHandler.class);

}
