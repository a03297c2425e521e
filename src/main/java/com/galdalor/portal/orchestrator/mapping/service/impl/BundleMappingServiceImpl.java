/*
 * Rewrites a publishing bundle so it can be imported into another context. Each item's UUID is
 * swapped for a target identity taken from a persisted mapping table; a mapping with a random UUID
 * is created on first use. Items, rights and deleted-item refs are moved to the target context,
 * and uuidRef/linkRef property values are remapped through the same table. mapBundleStream
 * unmarshals the XML, delegates to mapBundle and marshals the result back into UTF-8 bytes.
 * Because stored mappings are reused, the same source identity mapped to the same context always
 * yields the same target UUID.
 */
package com.galdalor.portal.orchestrator.mapping.service.impl;

import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.publishing.Bundle;
import com.galdalor.portal.foundation.domain.publishing.BundleRight;
import com.galdalor.portal.foundation.domain.publishing.BundleRights;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.orchestrator.domain.IdentityMapping;
import com.galdalor.portal.orchestrator.integration.persistence.IdentityMappingDao;
import com.galdalor.portal.orchestrator.mapping.service.BundleMappingService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.UUID;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service("bundleMappingService")
public class BundleMappingServiceImpl implements BundleMappingService {

    /**
     * Property value types whose internal value holds a UUID that must be remapped along with the
     * items.
     */
    public static final String UUID_REF = "uuidRef";
    public static final String LINK_REF = "linkRef";

    private final IdentityMappingDao identityMappingDao;
    private final Unmarshaller bundleUnmarshaller;
    private final Marshaller bundleMarshaller;

    @Autowired
    public BundleMappingServiceImpl(@Qualifier("identityMappingDao") IdentityMappingDao pIdentityMappingDao,
                                    @Qualifier("bundleUnmarshaller") Unmarshaller pBundleUnmarshaller) {
        this.identityMappingDao = pIdentityMappingDao;
        this.bundleUnmarshaller = pBundleUnmarshaller;
        // The single injected bean must implement both Marshaller and Unmarshaller, otherwise this
        // cast throws ClassCastException when the service is constructed.
        this.bundleMarshaller = (Marshaller) pBundleUnmarshaller;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public InputStream mapBundleStream(InputStream pBundleInputStream, String pTargetContext) throws IOException {
        // Throws ClassCastException if the XML root does not unmarshal to a Bundle.
        Bundle bundle = (Bundle) bundleUnmarshaller.unmarshal(new StreamSource(pBundleInputStream));
        mapBundle(bundle, pTargetContext);
        // The mapped bundle is serialized fully in memory, then returned as a byte stream with an
        // explicit UTF-8 encoding.
        Writer writer = new StringWriter();
        bundleMarshaller.marshal(bundle, new StreamResult(writer));
        String bundleString = writer.toString();
        return new ByteArrayInputStream(bundleString.getBytes("UTF-8"));
    }

    /**
     * Runs all lookups and saves of identity mappings in one transaction; rollbackFor Exception
     * also rolls back on checked exceptions, so mappings created before a failure are discarded.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void mapBundle(Bundle pBundle, String pTargetContext) {
        // map context for bundle
        pBundle.setOverrideContextItemName(pTargetContext);

        // context items
        mapIdentitiesForItems(pBundle.getPortalPages(), pTargetContext);
        mapIdentitiesForItems(pBundle.getPortalContainers(), pTargetContext);
        mapIdentitiesForItems(pBundle.getPortalWidgets(), pTargetContext);
        mapIdentitiesForItems(pBundle.getPortals(), pTargetContext);

        // layout items
        mapIdentitiesForItems(pBundle.getPages(), pTargetContext);
        mapIdentitiesForItems(pBundle.getContainers(), pTargetContext);
        mapIdentitiesForItems(pBundle.getWidgets(), pTargetContext);
        mapIdentitiesForItems(pBundle.getLinks(), pTargetContext);

        // override bundle rights contexts
        mapContextForBundleRights(pBundle, pTargetContext);

        // map uuid references in portal pages, containers, widgets, and portal
        mapUuidReferencesProperties(pBundle.getPortalPages(), pTargetContext);
        mapUuidReferencesProperties(pBundle.getPortalContainers(), pTargetContext);
        mapUuidReferencesProperties(pBundle.getPortalWidgets(), pTargetContext);
        mapUuidReferencesProperties(pBundle.getPortals(), pTargetContext);

        // layout items
        mapUuidReferencesProperties(pBundle.getPages(), pTargetContext);
        mapUuidReferencesProperties(pBundle.getContainers(), pTargetContext);
        mapUuidReferencesProperties(pBundle.getWidgets(), pTargetContext);
        mapUuidReferencesProperties(pBundle.getLinks(), pTargetContext);

        // override item refs context for deleted items, if any
        this.overrideContextForDeletedItems(pBundle.getDeletedItemRefs(), pTargetContext);

    }

    // overrides items refs context
    private void overrideContextForDeletedItems(ItemRefs pItemRefs, String pTargetContext) {
        // Deleted refs only get the target context; their identities are not passed through the
        // mapping table.
        for(ItemRef itemRef : pItemRefs) {
            itemRef.setContextItemName(pTargetContext);
        }
    }

    // maps the uuid and parent item name for list of items and sets the context to target context
    private <T extends Item> void mapIdentitiesForItems(List<T> items, String pTargetContext) {
        // Every item in the list is changed in place; the list itself is not replaced.
        for (T item : items) {
            // map identity
            IdentityMapping mapping = mapIdentity(item.getUuid(), pTargetContext);
            item.setUuid(mapping.getTargetIdentity());

            // map parent item name if it matches with context
            if (item.getParentItemName() != null && item.getParentItemName().equals(item.getContextItemName())) {
                item.setParentItemName(pTargetContext);
            }

            // set context of item
            item.setContextItemName(pTargetContext);
        }
    }

    // updates the context item name for the bundle rights to the target context
    private void mapContextForBundleRights(Bundle pBundle, String pTargetContext) {
        // New rights are collected in a separate collection before the original is cleared,
        // because clearing first would leave nothing to copy. The bundle keeps its own
        // BundleRights instance, and only its contents are replaced.
        BundleRights rights = new BundleRights();
        for (BundleRight bundleRight : pBundle.getBundleRights()) {
            // Keeps the item name, type and rights of each entry and swaps only the context.
            BundleRight targetBundleRight = new BundleRight(
                    pTargetContext,
                    bundleRight.getItemName(),
                    bundleRight.getItemType(),
                    bundleRight.getRights());
            rights.add(targetBundleRight);
        }
        pBundle.getBundleRights().clear();
        pBundle.getBundleRights().addAll(rights);
    }

    // finds the identity mapping that maps the target context iff available. Or creates a new
    // random unique identity mapping which will be used.
    private IdentityMapping mapIdentity(String pIdentity, String pTargetContext) {
        // Looks up the mapping by source identity and target context. On a miss it saves a new
        // one, so later calls reuse it. Example: "a1" mapped to "promo" first gets a random X; the
        // next call for "a1" and "promo" returns X.
        IdentityMapping mapping = identityMappingDao.getIdentityMappingForIdentity(pIdentity, pTargetContext);
        if (mapping == null) {
            mapping = new IdentityMapping(pIdentity, pTargetContext, UUID.randomUUID().toString());
            identityMappingDao.save(mapping);
        }
        return mapping;
    }

    // maps the uuidRefs and linkRefs in item properties to target context
    private <T extends Item> void mapUuidReferencesProperties(List<T> items, String pTargetContext) {
        for (T item : items) {
            for (PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
                BasePropertyValue value = propertyDefinition.getValue();
                // Values of any other type are left untouched.
                if (UUID_REF.equals(value.getType()) || LINK_REF.equals(value.getType())) {
                    String uuid = value.getInternalValue();
                    // Blank references are skipped so that no mapping is created for an empty
                    // identity.
                    if (!StringUtils.hasText(uuid)) {
                        continue;
                    }
                    IdentityMapping mapping = mapIdentity(uuid, pTargetContext);
                    String newUuidRefString = mapping.getTargetIdentity();
                    // The replacement is always a StringPropertyValue, whatever subclass the
                    // original was; copying the type keeps it recognized as a reference.
                    StringPropertyValue propertyValue = new StringPropertyValue(newUuidRefString);
                    propertyValue.setType(value.getType());
                    PropertyDefinition newPropertyDefinition = new PropertyDefinition(propertyDefinition.getName(),
                            propertyValue);
                    // Replaces the definition stored under the same property name.
                    item.setProperty(newPropertyDefinition);
                }
            }
        }
    }
}
