package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.ItemConflictException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a content item available in the repository.
 * <p/>
 * A map is used to hold the content item's properties. A few of these properties are reserved for
 * the content item and are exposed via accessor / mutator methods: <ul> <li>reference: URL to the
 * file.</li> <li>mimeType: MIME type of the file such as "text/plain", "text/html", "image/jpeg",
 * etc.</li> <li>length: Length of the content item.</li> <li>path: The path of the content item.</li>
 * </ul> Any properties added to this map must not use these keyword to ensure there are no
 * conflicts with the reserved properties. All other properties are stored in the map and can be
 * accessed via {@link #get(Object)} or {@link #put(String, String)}.
 *
 */
public class ContentItem extends HashMap<String, String> implements
        Serializable, Map<String, String> {

    /**
     * The StrictLogger
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS
            .logger(ContentItem.class);

    /**
     * Reference key.
     */
    private static final String REFERENCE = "reference";

    /**
     * Mime type key.
     */
    private static final String MIME_TYPE = "mimeType";

    /**
     * Length key.
     */
    private static final String LENGTH = "length";

    /**
     * Path key.
     */
    private static final String PATH = "path";

    /**
     * Content key.
     */
    private static final String CONTENT = "content";

    /**
     * Set of reserved words.
     */
    private static final Set<String> RESERVED_NAMES;

    static {
        // Keys in this set can only be written through the typed setters, which call super.put and
        // bypass the check in putProperty.
        RESERVED_NAMES = new HashSet<String>();
        RESERVED_NAMES.add(REFERENCE);
        RESERVED_NAMES.add(CONTENT);
        RESERVED_NAMES.add(MIME_TYPE);
        RESERVED_NAMES.add(LENGTH);
        RESERVED_NAMES.add(PATH);
    }

    /**
     * Default constructor.
     */
    public ContentItem() {
    }

    /**
     * Creates a copy of a content item, with the reserved properties and all others.
     *
     * @param pContentItem the content item to copy
     */
    public ContentItem(final ContentItem pContentItem) {
        super(pContentItem);
    }

    /**
     * Initialize a new content item with the given values.
     *
     * @param pReference
     *            Content item reference.
     * @param pMimeType
     *            Mime type.
     * @param pLength
     *            Length of the file.
     * @param pUrl
     *            Path to the content item.
     * @param pProperties
     *            Additional properties.
     */
    public ContentItem(final String pReference, final String pMimeType,
            final long pLength, final String pUrl,
            final Map<String, String> pProperties) {
        this();
        // Reserved values go in through the setters first; the extra properties then pass through
        // putProperty, so a reserved key among them throws instead of overwriting these values.
        this.setMimeType(pMimeType);
        this.setReference(pReference);
        // The length is stored as its decimal text, so 1024 becomes "1024" and getLength returns a
        // String.
        this.setLength(pLength);
        this.setPath(pUrl);

        // Add the CMIS properties
        for (Map.Entry<String, String> cmisProperty : pProperties.entrySet()) {
            // pProperties must not be null; iterating it would throw.
            this.putProperty(cmisProperty.getKey(), cmisProperty.getValue());
        }
    }

    /**
     * Return the URL.
     *
     * @return The URL.
     */
    public String getReference() {
        return this.get(REFERENCE);
    }

    /**
     * Set the content item reference without any reservation checks to the internal map.
     *
     * @param pReference
     *            Content item reference.
     */
    public void setReference(final String pReference) {
        super.put(REFERENCE, pReference);
    }

    /**
     * Return the MIME type.
     *
     * @return MIME type it.
     */
    public String getMimeType() {
        return this.get(MIME_TYPE);
    }

    /**
     * Set the MIME type without any reservation checks to the internal map.
     *
     * @param pMimeType
     *            MIME type.
     */
    public void setMimeType(final String pMimeType) {
        super.put(MIME_TYPE, pMimeType);
    }

    /**
     * Return the length of the content item.
     *
     * @return Length it.
     */
    public String getLength() {
        return this.get(LENGTH);
    }

    /**
     * Set the length of the content item to the internal map.
     *
     * @param pLength
     *            Length of content item.
     */
    public void setLength(final long pLength) {
        super.put(LENGTH, Long.toString(pLength));
    }

    /**
     * Set the length of the content item to the internal map.
     *
     * @param pLength
     *            Length of content item.
     */
    public void setLength(final String pLength) {
        super.put(LENGTH, pLength);
    }

    /**
     * The relative path.
     *
     * @return Stored path.
     */
    public String getPath() {
        return this.get(PATH);
    }

    /**
     * Set the path of the content item.
     *
     * @param path
     *            Stored path.
     */
    public void setPath(final String path) {
        super.put(PATH, path);
    }

    /**
     * The content of the file.
     *
     * @return Content
     */
    public String getContent() {
        return this.get(CONTENT);
    }

    /**
     * @param pContent
     *                 file content.
     */
    public void setContent(final String pContent) {
        super.put(CONTENT, pContent);
    }

    /**
     * This override passes straight to HashMap.put with no reserved-key check, so it can overwrite
     * reference, path and the other reserved values.
     */
    @Deprecated
    @Override
    public String put(String key, String value) {
        return super.put(key, value);
    }

    /**
     * Unlike put, bulk insertion is routed through the reserved-key check; a reserved key throws
     * part way through, leaving earlier entries already added.
     */
    @Override
    public void putAll(Map<? extends String, ? extends String> properties) {
        // Reserved keys are rejected by putProperty
        for (Map.Entry<? extends String, ? extends String> entry : properties
                .entrySet()) {
            this.putProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Add a key value pair to the content item properties but check keys against the reserved keywords.
     *
     * @param key   Property name.
     * @param value Property value.
     */
    public void putProperty(final String key, final String value) {
        // The reference is read for the exception text only, so it may appear as null if not yet
        // set.
        if (RESERVED_NAMES.contains(key)) {
            LOGGER.debug(
                    "Attempted to add property with reserved keyword {}. Ignoring value: {}",
                    key, value);
            throw new ItemConflictException("Content Item: " + this.getReference()
                    + " contains a reserved property: " + key);
        }

        super.put(key, value);
    }
}
