package com.galdalor.portal.commons.api.logging;

/**
 * A default factory for creating {@link StrictLogger}s.
 *
 */
public class StrictLoggerFactory implements IStrictLoggerFactory {

    private final LogTagger tagger;

    /**
     * Instantiates a new {@link StrictLoggerFactory} with the given args.
     *
     * @param pTagger the {@link ILogEvent} tagger.
     */
    public StrictLoggerFactory(LogTagger pTagger) {
        tagger = pTagger;
    }

    /**
     *
     * @param name the name of the logger.
     * @return A STRICT logger.
     */
    @Override
    public StrictLogger getLogger(String name) {
        // Every call wraps a fresh StrictLoggerImpl around the SLF4J logger; all loggers from this
        // factory share one tagger and therefore one tag.
        return new StrictLoggerImpl(org.slf4j.LoggerFactory.getLogger(name), tagger);
    }

    /**
     *
     * @param clazz the clazz to log
     * @return A STRICT logger.
     */
    @Override
    public StrictLogger getLogger(Class<?> clazz) {
        return new StrictLoggerImpl(org.slf4j.LoggerFactory.getLogger(clazz), tagger);
    }
}
