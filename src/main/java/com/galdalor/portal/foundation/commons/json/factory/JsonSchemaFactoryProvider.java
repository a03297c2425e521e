package com.galdalor.portal.foundation.commons.json.factory;

import com.github.fge.jsonschema.SchemaVersion;
import com.github.fge.jsonschema.cfg.ValidationConfiguration;
import com.github.fge.jsonschema.core.load.Dereferencing;
import com.github.fge.jsonschema.core.load.configuration.LoadingConfiguration;
import com.github.fge.jsonschema.core.load.download.URIDownloader;
import com.github.fge.jsonschema.main.JsonSchemaFactory;

/**
 * Provides instances of {@link JsonSchemaFactory}.
 */
public class JsonSchemaFactoryProvider {

    /**
     * References using this URI scheme are fetched through the supplied downloader.
     */
    private static final String EXTERNAL_SCHEMA_URI_SCHEME = "schema";

    /**
     * <p>
     * Returns an instance of {@link JsonSchemaFactory}.
     * </p>
     * @param schemaVersion Version of schema format.
     * @return The schema factory.
     */
    public static JsonSchemaFactory getSchemaFactory(SchemaVersion schemaVersion) {
        // Sets the default version used for schemas that do not declare their own, then freezes
        // the builder into an immutable configuration.
        ValidationConfiguration validationConfig = ValidationConfiguration.newBuilder()
                .setDefaultVersion(schemaVersion).freeze();

        // Uses the library's default loading configuration, so no custom URI scheme is registered
        // here.
        return JsonSchemaFactory.newBuilder().setValidationConfiguration(validationConfig).freeze();
    }

    /**
     * <p>
     * Returns an instance of {@link JsonSchemaFactory}.
     * </p>
     * @param schemaVersion Version of schema format.
     * @param documentDownloader URI downloader.
     * @return The schema factory.
     */
    public static JsonSchemaFactory getSchemaFactory(SchemaVersion schemaVersion, URIDownloader documentDownloader) {
        // INLINE dereferencing resolves references by id inside the document, and the cache avoids
        // loading the same URI twice.
        LoadingConfiguration loadingConfig = LoadingConfiguration.newBuilder()
                .addScheme(EXTERNAL_SCHEMA_URI_SCHEME, documentDownloader).dereferencing(Dereferencing.INLINE)
                .setEnableCache(true).freeze();

        // Same validation setup as the one-argument overload, so both factories validate against
        // one default version.
        ValidationConfiguration validationConfig = ValidationConfiguration.newBuilder()
                .setDefaultVersion(schemaVersion).freeze();

        // Both configurations must be set before freeze, because the frozen factory is immutable.
        return JsonSchemaFactory.newBuilder().setLoadingConfiguration(loadingConfig)
                .setValidationConfiguration(validationConfig).freeze();
    }
}
