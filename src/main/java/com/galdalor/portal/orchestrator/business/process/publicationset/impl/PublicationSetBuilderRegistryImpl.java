/*
 * Holds the type-keyed builders and the default builder that the builder components register from
 * their constructors, and hands back the builder for a source item's type. Lookup uppercases the
 * item type, so only uppercase keys, such as the ITEM_TYPE constants, can match.
 */
package com.galdalor.portal.orchestrator.business.process.publicationset.impl;

import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.process.publicationset.PublicationSetBuilder;
import com.galdalor.portal.orchestrator.business.process.publicationset.PublicationSetBuilderRegistry;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class PublicationSetBuilderRegistryImpl implements PublicationSetBuilderRegistry {

    private PublicationSetBuilder defaultPublicationSetBuilder;
    /**
     * Keys are stored exactly as given; registering the same key twice keeps only the later
     * builder.
     */
    private final Map<String, PublicationSetBuilder> publicationSetBuilderMap = new HashMap<>();

    @Override
    public PublicationSetBuilder getPublicationSetBuilder(SourceItemRef sourceItemRef) throws
            PortalServerCommunicationException,
            ItemNotFoundException {
        PublicationSetBuilder publicationSetBuilder =
                publicationSetBuilderMap.get(sourceItemRef.getItemType().toUpperCase());
        // Unknown types fall back to the default builder, and if no default has been registered
        // this returns null. A null item type throws NullPointerException at toUpperCase.
        if (publicationSetBuilder == null) {
            return defaultPublicationSetBuilder;
        } else {
            return publicationSetBuilder;
        }
    }

    public void registerDefaultPublicationSetBuilder(PublicationSetBuilder defaultPublicationSetBuilder) {
        this.defaultPublicationSetBuilder = defaultPublicationSetBuilder;
    }

    public void registerPublicationSetBuilder(String itemType, PublicationSetBuilder publicationSetBuilder) {
        this.publicationSetBuilderMap.put(itemType, publicationSetBuilder);
    }
}
