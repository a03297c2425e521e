/*
 * Tightens the widget definition handler for widget instances. Structure validation additionally
 * requires a parent, and update validation adds a parent-change check for instances in the
 * INSTANTIATED or PERSONALIZED state. Defaults, the refusal of children and data validation all
 * come unchanged from WidgetDefinitionHandler. Its own static KEYS hides the parent's field, so
 * getKeys is overridden to report this handler's key.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.State;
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

public class WidgetInstanceHandler extends WidgetDefinitionHandler {
    /**
     * Used only for the warning logged when an instance has no parent.
     */
    private static final StrictLogger LOGGER =
            LoggerFactory.PS.logger(WidgetInstanceHandler.class);
    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("widgetInstanceHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * The constructor is protected and forwards every collaborator unchanged to
     * WidgetDefinitionHandler.
     */
    @Autowired
    protected WidgetInstanceHandler(@Qualifier("portalDao") PortalDao portalDao,
            @Qualifier("itemDao") ItemDao itemDao, TemplateDao templateDao,
            @Qualifier("itemHelper") ItemHelper itemHelper,
            @Qualifier("securityHelper") SecurityHelper securityHelper, TagDao pTagDao,
            UUIDGenerationService pUuidGenService, DeletedPageItemDao pDeletedPageItemDao,
            ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao,
                pUuidGenService, pDeletedPageItemDao, pApplicationConfiguration);
    }

    @Override
    public void validateStructureForType(Widget pItem) throws FoundationStructureException {

        // widget instance is a widget definition that must have a parent
        // to which it is associated.
        super.validateStructureForType(pItem);
        // Runs after the inherited template check. Only a null parent name is caught here, so an
        // empty string passes this test.
        if (null == pItem.getParentItemName()) {
            LOGGER.warn(LogEvents.WARN.WIDGET_INSTANCE_PARENT_TYPE_MISMATCH,
                    pItem.getContextItemName(), pItem.getName());

            throw new FoundationStructureException(MessageFormat.format(
                    "Widget instance [{0}-{1}] must have a parent",
                    pItem.getContextItemName(), pItem.getName()));
        }
    }

    @Override
    protected void validateStructureForUpdateForType(Widget pItem,
            String originalParentItemName)
            throws FoundationStructureException, ItemNotFoundException {

        // The inherited update checks run first. The parent-change check is then added only for
        // INSTANTIATED or PERSONALIZED instances; any other state, or a null state, skips it,
        // because equals on the constant returns false.
        super.validateStructureForUpdateForType(pItem, originalParentItemName);

        if (State.INSTANTIATED.equals(pItem.getState())
                || State.PERSONALIZED.equals(pItem.getState())) {
            validateParentItemNameChange(pItem, originalParentItemName);
        }

    }

    /**
     * Must be overridden: the inherited getKeys reads WidgetDefinitionHandler's own static KEYS,
     * so without this override the instance handler would report "widgetDefinitionHandler".
     */
    @Override
    public Set<String> getKeys() {
        return KEYS;
    }
}
