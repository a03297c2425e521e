/*
 * Handles widget instances by extending the widget definition handler, so it inherits the
 * defaults, the no-children rule and the empty data check. Structure validation runs the
 * definition checks first and then requires a parent item name. Update validation runs the base
 * update checks and, for items in the INSTANTIATED or PERSONALIZED state, also validates a change
 * of parent against the original parent name. getKeys is overridden so this handler reports
 * "widgetInstanceHandler" instead of its parent's key.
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

/**
 * An item handler implementation responsible for widget instance items.
 * 
 * 
 */
public class WidgetInstanceHandler extends WidgetDefinitionHandler {

    /**
     * Separate from the superclass logger, which is private; only messages logged in this class
     * use this one.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(WidgetInstanceHandler.class);

    /**
     * Hides the superclass KEYS; the getKeys override is what makes this set the one reported.
     */
    private static final Set<String> KEYS;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("widgetInstanceHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * WidgetInstanceHandler constructor
     * 
     * @param portalDao
     *            PortalDao implementation
     * @param itemDao
     *            ItemDao implementation
     * @param itemHelper
     *            ItemHelper implementation
     * @param securityHelper
     *            SecurityHelper implementation
     * @param pTagDao
     *            TagDao implementation
     * @param pUuidGenService
     *            UUIDGenerationService implementation
     * @param pDeletedPageItemDao
     *            DeletedPageItemDao implementation
     */
    @Autowired
    protected WidgetInstanceHandler(@Qualifier("portalDao") PortalDao portalDao,
            @Qualifier("itemDao") ItemDao itemDao, TemplateDao templateDao,
            @Qualifier("itemHelper") ItemHelper itemHelper,
            @Qualifier("securityHelper") SecurityHelper securityHelper,
            final TagDao pTagDao,
            final UUIDGenerationService pUuidGenService,
            final DeletedPageItemDao pDeletedPageItemDao,
            final ApplicationConfiguration pApplicationConfiguration) {
        // Takes the same collaborators as the definition handler and forwards them unchanged.
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao, pUuidGenService,
        		pDeletedPageItemDao, pApplicationConfiguration);
    }

    /**
     * Because the inherited check runs first, a failure there is reported even when the parent is
     * also missing.
     */
    @Override
    public void validateStructureForType(final Widget pItem)
            throws FoundationStructureException {

        // Perform base validation first
        super.validateStructureForType(pItem);

        // widget instance always needs a parent
        if (null == pItem.getParentItemName()) {
            // Only a null parent name fails here; an empty string passes. For context "ctx" and
            // name "news", the message reads "Widget instance [ctx-news] must have a parent".
            LOGGER.warn(LogEvents.WARN.WIDGET_INSTANCE_PARENT_TYPE_MISMATCH,
                    pItem.getContextItemName(), pItem.getName());
            throw new FoundationStructureException(MessageFormat.format(
                    "Widget instance [{0}-{1}] must have a parent",
                    pItem.getContextItemName(), pItem.getName()));
        }
    }

    /**
     * The declared ItemNotFoundException can come from the base check or from
     * validateParentItemNameChange, and neither is caught here.
     */
    @Override
    protected void validateStructureForUpdateForType(final Widget pItem,
            final String originalParentItemName) throws FoundationStructureException,
            ItemNotFoundException {

        // Perform base validation first
        super.validateStructureForUpdateForType(pItem, originalParentItemName);

        // INSTANTIATED or PERSONALIZED items get their parent change validated
        if (State.INSTANTIATED.equals(pItem.getState())
                || State.PERSONALIZED.equals(pItem.getState())) {
            // Items in any other state skip the parent-change check and get only the base update
            // validation. This includes a null state, since equals is called on the constant.
            validateParentItemNameChange(pItem, originalParentItemName);
        }
    }

    /**
     * Returns this class's KEYS, overriding the definition handler's key.
     */
    @Override
    public Set<String> getKeys() {
        return KEYS;
    }
}
