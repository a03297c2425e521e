/*
 * Applies all container definition rules to container instances and adds two rules that hold only
 * for instances. An instance must have a parent. On update, an instantiated or personalized
 * instance has its parent name change checked against the original name. Defaults, allowed
 * children and data checks are inherited unchanged from the definition handler.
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
import com.galdalor.portal.foundation.domain.model.Container;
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
 * Takes care of validating and adding default properties to all types of container instances. Inherently shares a lot
 * of code with the {@link ContainerDefinitionHandler}.
 * 
 *
 */
public class ContainerInstanceHandler extends ContainerDefinitionHandler {

    /**
     * A separate logger, so warnings from the instance checks carry this class's name; the
     * parent's logger is private and cannot be reached from here.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContainerInstanceHandler.class);

    /**
     * Because getKeys is overridden, this handler reports only "containerInstanceHandler" and not
     * the definition handler's key.
     */
    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<>(
                1);
        tmpKeys.add("containerInstanceHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Autowired
    public ContainerInstanceHandler(@Qualifier(value = "portalDao") PortalDao pPortalDao,
            @Qualifier(value = "itemDao") ItemDao pItemDao,
            TemplateDao pTemplateDao,
            @Qualifier(value = "itemHelper") ItemHelper pItemHelper,
            @Qualifier(value = "securityHelper") SecurityHelper pSecurityHelper,
            TagDao pTagDao, UUIDGenerationService pUuidGenService, DeletedPageItemDao pDeletedPageItemDao,
            ApplicationConfiguration pApplicationConfiguration) {

        super(pPortalDao, pItemDao, pTemplateDao, pItemHelper, pSecurityHelper, pTagDao, pUuidGenService,
                pDeletedPageItemDao, pApplicationConfiguration);
    }

    @Override
    public void validateStructureForType(Container pItem) throws FoundationStructureException {

        // The definition checks run first and skip every parent check when no parent name is set,
        // so a parentless instance passes them and is then rejected below. When a parent name is
        // set, a bad parent fails in those checks with their own message.
        super.validateStructureForType(pItem);

        // A missing parent is allowed for definitions but is an error for instances; the log and
        // the message both name the item by context item name and name.
        if (null == pItem.getParentItemName()) {
            LOGGER.warn(LogEvents.WARN.CONTAINER_INSTANCE_PARENT_TYPE_MISMATCH,
                    pItem.getContextItemName(), pItem.getName());
            throw new FoundationStructureException(MessageFormat.format(
                    "Container instance [{0}-{1}] must have a parent", pItem.getContextItemName(), pItem.getName()));
        }
    }

    @Override
    protected void validateStructureForUpdateForType(Container pItem, String originalParentItemName)
            throws FoundationStructureException, ItemNotFoundException {

        // The inherited update checks always run first; the parent name check below adds to them
        // only for the two states tested.
        super.validateStructureForUpdateForType(pItem, originalParentItemName);

        // Comparing from the constant side keeps a null state from throwing; an instance with a
        // null state, or in any other state, skips validateParentItemNameChange.
        if (State.INSTANTIATED.equals(pItem.getState()) || State.PERSONALIZED.equals(pItem.getState())) {
            validateParentItemNameChange(pItem, originalParentItemName);
        }
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

}
