package com.galdalor.portal.commons.configuration;

/**
 * Class containing constants used for configuration.
 * 
 */
public interface Constants {

    /**
     * Property key for setting generated content dir.
     */
    String GENERATED_CONTENT_DIR = "backbase.generatedContent.dir";

    /**
     * Root Path.
     */
    String ROOT = "/";

    /**
     * Portal name placeholder.
     */
    String PORTAL_REPOSITORY_PLACEHOLDER = "@portalRepository";

    /**
     * Session Attribute constant for current content repository.
     */
    String CONTENT_REPOSITORY = "contentRepository";

    /**
     * Placeholder for content repository.
     */
    String CONTENT = "CONTENT";

}
