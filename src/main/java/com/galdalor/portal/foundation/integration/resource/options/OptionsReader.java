package com.galdalor.portal.foundation.integration.resource.options;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.exceptions.JsonValidationException;
import com.galdalor.portal.foundation.integration.resource.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reader of resource file containing definition of all options for specific item */
public class OptionsReader {

    /**
     * The file-based read logs problems and returns an empty map; the string-based read propagates
     * JsonValidationException.
     */
    private static final Logger logger = LoggerFactory.getLogger(OptionsReader.class);

    /**
     * Read options from given json
     *
     * @param json Json object containing options
     * @return Map of lists of options.
     * @throws JsonValidationException when json is invalid or an option has no value
     */
    public Map<String, List<Option>> readOptions(String json)
    throws JsonValidationException {
        JsonReader reader = new JsonReader(json);
        return readOptions(reader);
    }

    /** Read options from given file
     * @param resourceReader - reader with reference to json file location
     * @param optionsFilePath - path of options file
     * @return Map of lists of options. If file does not exist or error occurs the empty map is returned
     */
    public Map<String, List<Option>> readOptions(
            ResourceReader resourceReader,
            String optionsFilePath) {
        try {
            CanonicalPath path = new CanonicalPath(optionsFilePath);
            String json = resourceReader.readAsString(path);
            JsonReader reader = new JsonReader(json);
            return readOptions(reader);
        } catch (IOException | FoundationRuntimeException e) {
            logger.warn("Resource {} does not exist. " +
                        "Check static resource storage - based on portal.resourcelocation.profile property", optionsFilePath, e);
            return new HashMap<>();
        } catch (JsonValidationException e) {
            logger.warn("Invalid JSON found in file {}. Check the JSON file mentioned in the message", optionsFilePath, e);
            return new HashMap<>();
        }
    }

    private Map<String, List<Option>> readOptions(JsonReader reader)
    throws JsonValidationException {
        Map<String, List<Option>> result = new HashMap<>();

        // Expects "options" to map each option group name to a list of objects holding "label" and
        // "value".
        Map<String, List<Map<String, String>>> options = reader.queryJson("$.options");
        for (Map.Entry<String, List<Map<String, String>>> entry : options.entrySet()) {
            result.put(entry.getKey(), mapOptionList(entry.getValue()));
        }

        return result;
    }

    /**
     * Preserves the input order; a missing label is allowed but a missing value rejects the whole
     * file.
     */
    private List<Option> mapOptionList(List<Map<String, String>> optionList)
    throws JsonValidationException {
        List<Option> result = new ArrayList<Option>(optionList.size());
        for (Map<String, String> optionAsMap : optionList) {
            String label = optionAsMap.get("label");
            String value = optionAsMap.get("value");
            // One option without a value fails the whole read, not just that entry.
            if (value == null) {
                throw new JsonValidationException("value can't be null");
            }

            Option newOption = new Option(label, value);
            result.add(newOption);
        }

        return result;
    }

}
