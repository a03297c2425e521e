/*
 * Rewrites an options JSON file in place. OptionsReader parses it into lists of options per key,
 * and the injected PathTransformer is applied to every option value while labels are kept. The
 * result is pretty-printed back under an options object. IO failures and invalid JSON, including
 * an option without a value, are logged and rethrown as ResourceTransformationException.
 */
package com.galdalor.portal.foundation.integration.resource.transformers;

import com.galdalor.portal.foundation.integration.resource.exceptions.JsonValidationException;
import com.galdalor.portal.foundation.integration.resource.options.Option;
import com.galdalor.portal.foundation.integration.resource.options.OptionsReader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transformer for options files containing definitions of item's options.
 * This transformer uses {@link OptionsReader} to read all options in the file and applies {@link PathTransformer}
 * provided in the constructor on each of the value. Then it saves the file in the file system.
 */
public class OptionsFileTransformer implements StaticResourceTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemRootPathTransformer.class);

    private final PathTransformer pathTransformer;

    public OptionsFileTransformer(PathTransformer pathTransformer) {
        this.pathTransformer = pathTransformer;
    }

    @Override
    public void transform(File optionsFile) {
        try {
            String json = FileUtils.readFileToString(optionsFile, "UTF-8");
            // This string overload throws on invalid JSON instead of returning an empty map, which
            // lets the JsonValidationException branch below report the problem.
            Map<String,List<Option>> allOptions = new OptionsReader().readOptions(json);

            for(Map.Entry<String,List<Option>> options : allOptions.entrySet()) {
                List<Option> transformedOptions = options
                    .getValue()
                    .stream()
                    .map(option -> new Option(option.getLabel(), pathTransformer.transform(option.getValue())))
                    .collect(Collectors.toList());

                // Replacing the value of a key already in the HashMap is not a structural change,
                // so doing it while iterating entrySet does not fail.
                allOptions.put(options.getKey(), transformedOptions);
            }

            Gson gson = new GsonBuilder().setPrettyPrinting().create();

            JsonObject jsonObject = new JsonObject();
            // Wrapping the map under options matches the $.options query that OptionsReader uses,
            // so the rewritten file can be read and transformed again.
            jsonObject.add("options", gson.toJsonTree(allOptions));
            // The whole file is overwritten as UTF-8, and its original formatting is not kept.
            FileUtils.write(optionsFile, gson.toJson(jsonObject), "UTF-8");
        } catch (IOException e) {
            LOGGER.error("Problems accessing resource file for item: '{}'. Check item configuration",
                    optionsFile.getName());
            throw new ResourceTransformationException(
                    "IO problems when processing item resource file: '" + optionsFile.getName() + "'", e);
        } catch (JsonValidationException e) {
            LOGGER.error("Invalid content of the json resource file: '{}'. Check schema of the specified resource file",
                    optionsFile.getName());
            throw new ResourceTransformationException(
                    "Invalid content of the json resource file: '" + optionsFile.getName() + "'", e);
        }
    }
}
