package com.galdalor.portal.orchestrator.domain;

/**
 * Constants used in the domain.
 * 
 */
public final class Constants {

    /**
     * Also used as the truncation length for job descriptions.
     */
    public static final int MAX_DESCRIPTION_LENGTH = 1023;

    /**
     * Job messages are cut to one less than this, 254 characters.
     */
    public static final int MAX_FIELD_LENGTH = 255;

    public static final String CONFIG_PREFIX = "orchestrator";

    public static final String UTF8 = "UTF-8";

    /**
     * Private default constructor. This is a util class with constants only.
     */
    private Constants() {
        // Constructor hidden
    }
}
