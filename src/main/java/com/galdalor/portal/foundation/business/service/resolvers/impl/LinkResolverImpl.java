/*
 * Collects the Link items that an item's properties point to. Each property whose value type is
 * "linkRef" holds a UUID that is looked up through ItemDao. A result that is a Link is stored
 * under the property's name. Lookups that fail because the item is not found or access is denied
 * are skipped, so the map holds only links that could be loaded.
 */
package com.galdalor.portal.foundation.business.service.resolvers.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.resolvers.LinkResolver;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service(value = "linkResolver")
public class LinkResolverImpl implements LinkResolver {

    /**
     * Value type that marks a property as a reference to a link item.
     */
    public static final String LINK_REF = "linkRef";
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(LinkResolverImpl.class);

    private final transient ItemDao itemDao;

    /**
     * Constructor.
     *
     * @param pItemDao the item dao
     */
    @Autowired
    public LinkResolverImpl(@Qualifier("itemDao") ItemDao pItemDao) {
        itemDao = pItemDao;
    }

    @Override
    public Map<String, Link> resolveReferencedLinks(Item pItem) {

        final Map<String, Link> referencedLinks = new HashMap<String, Link>();

        for (PropertyDefinition propertyDefinition : pItem.getPropertyDefinitions().values()) {
            BasePropertyValue value = propertyDefinition.getValue();
            if (LINK_REF.equals(value.getType())) {
                // The internal value of a link reference is the UUID of the target item.
                String linkRefUuid = value.getInternalValue();
                try {
                    Item linkItem = itemDao.getByUUID(linkRefUuid);
                    // An item found under the UUID that is not a Link is ignored silently.
                    if (linkItem instanceof Link) {
                        referencedLinks.put(propertyDefinition.getName(), (Link) linkItem);
                    }
                } catch (ItemNotFoundException infe) {
                    LOGGER.debug("Referenced link was not found");
                } catch (AccessDeniedException ace) {
                    LOGGER.debug("Referenced link was not accessible to the user");
                }
            }
        }

        // Empty when no property is a link reference or none resolved.
        return referencedLinks;
    }

}
