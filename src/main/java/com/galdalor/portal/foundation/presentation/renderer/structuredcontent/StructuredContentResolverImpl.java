package com.galdalor.portal.foundation.presentation.renderer.structuredcontent;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.content.resolvers.ContentReference;
import com.galdalor.portal.foundation.content.resolvers.ContentResolver;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.presentation.util.structuredcontent.InvalidStructuredContentInstanceFormatException;
import com.galdalor.portal.foundation.presentation.util.structuredcontent.StructuredContentMapper;
import com.galdalor.portal.foundation.presentation.util.structuredcontent.StructuredContentMapperRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Service that resolves recursively structured content. When content references (e.g. assets) are found they are
 * replaced by their corresponding Java object structure. For example a content item that has property of array of
 * strings will have this property replaced for the array in the form of a List<String>.
 *
 * Note: The nesting level depth is important to avoid infinite recursions and thus stack over flows.
 */
@Component
public class StructuredContentResolverImpl implements StructuredContentResolver {
    private static final String CONTENT_REFERENCE_URI_PREFIX = "cs:";
    private static final String RELATIONSHIP_REFERENCE_URI_PREFIX = "rel:";

    private final StructuredContentMapperRegistry structuredContentMapperRegistry;
    private final ContentResolver contentResolver;

    /**
     * Constructor injected with the mapper registry and the content resolver
     *
     * @param pStructuredContentMapperRegistry - instance of structured content mapper registry.
     * @param pContentResolver - instance of content resolver.
     */
    @Autowired
    public StructuredContentResolverImpl(
            StructuredContentMapperRegistry pStructuredContentMapperRegistry,
            @Qualifier("delegatingContentResolver") ContentResolver pContentResolver) {
        this.structuredContentMapperRegistry = pStructuredContentMapperRegistry;
        this.contentResolver = pContentResolver;
    }

    @Override
    public Object recursivelyResolve(String contextItemName, String contentRef, int levels)
            throws InvalidStructuredContentInstanceFormatException, ItemNotFoundException {
        Object data;
        // Zero or a negative depth stops recursion: the reference string itself is returned
        // unresolved, so a cycle of references ends once levels run out.
        if (levels <= 0) {
            // Keep just the URI of the provided content.
            data = contentRef;
        } else {
            // Retrieve the content item.
            ContentItem contentItem = getContentItem(contextItemName, contentRef);
            // The result is always a mutable map, even for unstructured items, because the item's
            // own properties are added to it below.
            Map<String, Object> dataMap;
            // If the content is structured parse and recursively replace the references by the corresponding content.
            if (isStructuredContent(contentItem)) {
                // Parse structured content.
                dataMap = parseStructuredContentData(contentItem);
                // Replace references by actual content.
                dataMap = replaceContentReferencesByResolvedContent(contextItemName, dataMap, levels);
            } else {
                // Non-structured items get no parsed body; only the item properties end up in the
                // result.
                dataMap = new HashMap<>();
            }
            // Add original content item properties.
            dataMap.putAll(contentItem);
            data = dataMap;
        }
        return data;
    }

    /**
     * Retrieves the content item from the content reference. Content references can be any of the following schemas cs:
     * or rel:
     *
     * @param contextItemName - context item name
     * @param contentRef - content reference
     * @return the corresponding content item that is referenced.
     * @throws ItemNotFoundException if item was not found
     */
    private ContentItem getContentItem(String contextItemName, String contentRef) throws ItemNotFoundException {
        // The string is turned into a ContentReference before lookup; the context item name is
        // passed on to the resolver.
        ContentReference contentReference = ContentReference.create(contentRef);
        return contentResolver.toContentItem(contextItemName, contentReference);
    }

    /**
     * Uses a structured content mapper to parse the content item contents.
     *
     * @param contentItem - contentItem.
     * @return parsed content as map.
     * @throws InvalidStructuredContentInstanceFormatException if there was a problem parsing the content
     */
    private Map<String, Object> parseStructuredContentData(ContentItem contentItem)
            throws InvalidStructuredContentInstanceFormatException {
        StructuredContentMapper mapper = structuredContentMapperRegistry.getFor(contentItem);
        // The mapper chosen by the registry parses the raw content string into a map; parsing
        // failures surface as InvalidStructuredContentInstanceFormatException.
        return mapper.fromString(contentItem.getContent());
    }

    /**
     * Replaces content references for the corresponding content (at the provided levels).
     *
     * @param contextItemName - context item name.
     * @param data - map of with the content
     * @param levels - levels to resolve content references
     * @return the data map with the content replaced.
     * @throws InvalidStructuredContentInstanceFormatException if there was a problem parsing the content
     * @throws ItemNotFoundException if the item could not be found
     */
    private Map<String, Object> replaceContentReferencesByResolvedContent(String contextItemName, Map<String,
            Object> data, int levels) throws InvalidStructuredContentInstanceFormatException, ItemNotFoundException {
        // A new map is built rather than editing the input, so the parsed map is left unchanged;
        // keys are kept as they are.
        Map<String, Object> newData = new HashMap<>(data.size());
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            // Values are resolved at the same depth; only an actual reference string consumes a
            // level.
            Object newValue = resolveValue(contextItemName, value, levels);
            newData.put(entry.getKey(), newValue);
        }
        return newData;
    }

    /**
     * Resolve content references for the provided list of values.
     *
     * @param contextItemName - context item name
     * @param values - list of values
     * @param levels - levels to resolve content references
     * @return the same list with all the content references replaced by actual content.
     * @throws InvalidStructuredContentInstanceFormatException if there was a problem parsing the content
     * @throws ItemNotFoundException if the item could not be found
     */
    @SuppressWarnings("unchecked")
    private List<Object> resolveContentReferences(String contextItemName, List values, int levels)
            throws InvalidStructuredContentInstanceFormatException, ItemNotFoundException {
        // Order is preserved and elements are resolved one by one; an empty list yields an empty
        // list.
        List<Object> newValues = new ArrayList<>(values.size());
        for (Object value : values) {
            newValues.add(resolveValue(contextItemName, value, levels));
        }
        return newValues;
    }

    /**
     * Resolves the content references (if there are any) on the provided value.
     *
     * @param contextItemName - context item name
     * @param value - value to resolve.
     * @param levels - levels to resolve content references
     * @return the value with the content references replaced by actual content
     * @throws InvalidStructuredContentInstanceFormatException if there was a problem parsing the content
     * @throws ItemNotFoundException if the item could not be found
     */
    @SuppressWarnings("unchecked")
    private Object resolveValue(String contextItemName, Object value, int levels)
            throws InvalidStructuredContentInstanceFormatException, ItemNotFoundException {
        Object newValue;
        // Nested maps and lists are walked at the same depth, so deep nesting inside one item does
        // not count against levels. For example, with levels 2, a "cs:" string inside a list
        // inside a map is resolved with levels 1, and references found in that item are then left
        // as plain strings.
        if (value instanceof Map) {
            newValue = replaceContentReferencesByResolvedContent(contextItemName, (Map) value, levels);
        } else if (value instanceof List) {
            newValue = resolveContentReferences(contextItemName, (List) value, levels);
        } else if (value instanceof String && (((String) value).startsWith(CONTENT_REFERENCE_URI_PREFIX)
                || ((String) value).startsWith(RELATIONSHIP_REFERENCE_URI_PREFIX))) {
            // A reference value needs to be resolved into a content object, the levels is
            // reduced one level.
            newValue = recursivelyResolve(contextItemName, (String) value, levels - 1);
        } else {
            newValue = value;
        }
        return newValue;
    }

    private boolean isStructuredContent(ContentItem contentItem) {
        // The constant is on the left so a missing type property compares false instead of
        // throwing.
        return "bb:structuredcontent".equals(contentItem.get("cmis:objectTypeId"));
    }
}
