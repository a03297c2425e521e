/*
 * Handles widget items and is the base of the widget instance handler, which inherits its
 * defaults, data check and child rule. Missing properties are filled from the "widgetDefaults"
 * bean. Structure validation is delegated to the inherited validateAndSetTemplate, and any attempt
 * to add a child is logged and rejected. Data-type validation is empty, and getKeys reports the
 * single key "widgetDefinitionHandler".
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.business.service.extension.AbstractItemHandler;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

/**
 * Root handler for all widget related {@link Item} types.
 * 
 * 
 */
public class WidgetDefinitionHandler extends AbstractItemHandler<Widget> {

    /**
     * Private, so the subclass declares its own logger; warnings from methods defined here still
     * go through this class's logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(WidgetDefinitionHandler.class);

    /**
     * One-element read-only key set; the subclass hides it with its own KEYS and getKeys override.
     */
    private static final Set<String> KEYS;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("widgetDefinitionHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * An argumented constructor for this class.
     * 
     * @param portalDao
     *            A portalDao.
     * @param itemDao
     *            An itemDao.
     * @param itemHelper
     *            An itemHelper.
     * @param securityHelper
     *            The securityHelper.
     * @param pUuidGenerationService
     *            The UUID Generation Service
     * @param pDeletedPageItemDao
     *            The DeletedPageItemDao implementation
     */
    @Autowired
    public WidgetDefinitionHandler(@Qualifier("portalDao") PortalDao portalDao,
            @Qualifier("itemDao") ItemDao itemDao, TemplateDao templateDao,
            @Qualifier("itemHelper") ItemHelper itemHelper,
            @Qualifier("securityHelper") SecurityHelper securityHelper,
            final TagDao pTagDao,
            final UUIDGenerationService pUuidGenerationService,
            final DeletedPageItemDao pDeletedPageItemDao,
            final ApplicationConfiguration pApplicationConfiguration) {
        // Every collaborator is forwarded to the base class unchanged.
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao, 
                pUuidGenerationService, pDeletedPageItemDao, pApplicationConfiguration);
    }

    /**
     * Only forwards to the base implementation. addDefaults later reads applicationContext, so the
     * context has to be set before defaults are added.
     */
    @Override
    public void setApplicationContext(final ApplicationContext context) {
        super.setApplicationContext(context);
    }

    @Override
    protected void addDefaults(final Widget pItem) {
        // The bean is fetched on each call, and the cast fails with a ClassCastException if it is
        // not a Widget; the merge result is ignored, so this relies on pItem being changed.
        final Widget widgetDefaults = (Widget) applicationContext.getBean("widgetDefaults");
        itemHelper.mergeOnlyCreateMissingProperties(pItem, widgetDefaults);
    }

    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {
        // no validations specific to widgets
    }

    @Override
    public void validateStructureForType(final Widget pItem)
            throws FoundationStructureException {
        // This call is the whole structure check for definitions, and the subclass runs it before
        // its own parent rule.
        validateAndSetTemplate(pItem);
    }

    @Override
    protected void onBeforeAddChild(final Widget pParent, final Item pItem)
            throws FoundationStructureException {
        LOGGER.warn(LogEvents.WARN.WIDGET_CHILD_HIERARCHY_VIOLATED, pParent.getContextItemName(),
                pParent.getName());
        // Widgets reject every child, whatever its type. With context item name "ctx" and name
        // "news", MessageFormat yields "Widget [ctx-news] cannot have child items".
        throw new FoundationStructureException(MessageFormat.format(
                "Widget [{0}-{1}] cannot have child items", pParent.getContextItemName(),
                pParent.getName()));
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }
}
