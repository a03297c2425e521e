/*
 * Supplies the Widget hooks of the generic item handler: defaults merged from a prototype bean, a
 * refusal of every child item, and a structure check handed to the inherited
 * validateAndSetTemplate. It keeps no state beyond the base class and reports one fixed key
 * through getKeys. WidgetInstanceHandler extends this class and runs this structure check before
 * its own.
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

public class WidgetDefinitionHandler extends AbstractItemHandler<Widget> {
    /**
     * Used only for the warning logged when something tries to add a child to a widget.
     */
    private static final StrictLogger LOGGER =
            LoggerFactory.PS.logger(WidgetDefinitionHandler.class);
    /**
     * A one-element unmodifiable set built in the static block. WidgetInstanceHandler hides it
     * with its own KEYS field.
     */
    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("widgetDefinitionHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Autowired
    public WidgetDefinitionHandler(@Qualifier("portalDao") PortalDao portalDao,
            @Qualifier("itemDao") ItemDao itemDao,
            TemplateDao templateDao,
            @Qualifier("itemHelper") ItemHelper itemHelper,
            @Qualifier("securityHelper") SecurityHelper securityHelper,
            TagDao pTagDao, UUIDGenerationService pUuidGenerationService,
            DeletedPageItemDao pDeletedPageItemDao,
            ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, itemDao, templateDao,
                itemHelper, securityHelper, pTagDao, pUuidGenerationService,
                pDeletedPageItemDao, pApplicationConfiguration);
    }

    /**
     * Forwards unchanged to the base class implementation.
     */
    @Override
    public void setApplicationContext(ApplicationContext pApplicationContext) {
        super.setApplicationContext(pApplicationContext);
    }

    @Override
    protected void addDefaults(Widget pItem) {
        // Merges the "widgetDefaults" bean into the item. The merge's return value is not used, so
        // only changes made on pItem itself take effect.
        Widget widgetDefaults =
                (Widget) applicationContext.getBean("widgetDefaults");
        itemHelper.mergeOnlyCreateMissingProperties(pItem, widgetDefaults);
    }

    @Override
    protected void onBeforeAddChild(Widget pParent, Item pItem)
            throws FoundationStructureException {
        // Every child is rejected. Both the warning and the message identify the parent widget by
        // context item name and name, for example "Widget [ctx-w1] cannot have child items"; the
        // child itself is not named.
        LOGGER.warn(LogEvents.WARN.WIDGET_CHILD_HIERARCHY_VIOLATED,
                        pParent.getContextItemName(), pParent.getName());

        throw new FoundationStructureException(MessageFormat.format(
                "Widget [{0}-{1}] cannot have child items",
                pParent.getContextItemName(), pParent.getName()));
    }

    /**
     * Widgets get no data checks specific to their type.
     */
    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {
        // nothing to do here.
    }

    @Override
    public void validateStructureForType(Widget pItem) throws FoundationStructureException {
        // The whole structure check is the inherited validateAndSetTemplate. Subclasses that call
        // super.validateStructureForType therefore run it as well.
        validateAndSetTemplate(pItem);
    }

    /**
     * Returns this class's KEYS, whose only element is "widgetDefinitionHandler".
     */
    public Set<String> getKeys() {
        return KEYS;
    }

}
