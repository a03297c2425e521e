/*
 * Loads one locale's messages from a JSON message bundle. fetch reads the configured path through
 * the supplied ResourceReader, wraps the text in a JsonReader and queries the object under
 * messages keyed by the locale's BCP 47 tag. A missing resource or invalid JSON is logged as a
 * warning and yields an empty map, while null arguments throw.
 */
package com.galdalor.portal.foundation.integration.resource.messagebundles;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.exceptions.JsonValidationException;
import com.galdalor.portal.foundation.integration.resource.util.JsonReader;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to read message bundles from a specified json file.
 */
public final class MessageBundleReader {

    private static final Logger logger = LoggerFactory.getLogger(MessageBundleReader.class);

    /**
     * Path of the bundle file. It is turned into a CanonicalPath on every fetch call, so one
     * reader can serve any number of locales from the same file.
     */
    private final String messageBundlePath;

    /**
     * @param messageBundlePath location of the json with message bundle messages
     */
    public MessageBundleReader(String messageBundlePath) {
        this.messageBundlePath = messageBundlePath;
    }

    /** Reads the localized messages
     *
     * @param locale locale of the message bundle
     * @param resourceReader resource reader relative to the application deployment
     * @return Map containing localized messages, empty if file not found.
     */
    public Map<String, String> fetch(Locale locale, ResourceReader resourceReader) {
        // These null checks run before the try block, so the NullPointerException reaches the
        // caller instead of becoming an empty map.
        Objects.requireNonNull(resourceReader, "Resource reader is null");
        Objects.requireNonNull(locale, "Locale is null");
        try {
            CanonicalPath path = new CanonicalPath(this.messageBundlePath);
            String json = resourceReader.readAsString(path);
            JsonReader reader = new JsonReader(json);
            return getLocalizedMessages(locale, reader);
        } catch (JsonValidationException e) {
            logger.warn("Invalid JSON found in file {}. Check the JSON file mentioned in the message", this.messageBundlePath, e);
            // Each failure returns a new mutable HashMap, so callers may add entries to it.
            return new HashMap<>();
        } catch (IOException | FoundationRuntimeException e) {
            logger.warn("Resource {} does not exist. " +
                        "Check static resource storage - based on portal.resourcelocation.profile property", this.messageBundlePath, e);
            return new HashMap<>();
        }
    }

    private HashMap<String, String> getLocalizedMessages(Locale locale, JsonReader reader)
    throws JsonValidationException {
        Objects.requireNonNull(locale);

        ULocale uLoc = ULocale.forLocale(locale);
        // ICU builds a hyphenated tag, so Locale en_US becomes en-US and the query is
        // $.messages.en-US. A language-only locale such as de queries $.messages.de.
        String bcp47NormalizedLanguage = uLoc.toLanguageTag();

        String jsonPath = "$.messages." + bcp47NormalizedLanguage;
        return reader.queryJson(jsonPath);
    }

}
