package com.galdalor.portal.commons.api.logging;

/**
 * Creates StrictLogger instances; the name or class identifies the underlying logger.
 */
public interface IStrictLoggerFactory {

    /**
     * Return a {@link StrictLogger} with the given name.
     *
     * @param name the name of the logger.
     * @return A strict loggers.
     */
    StrictLogger getLogger(String name);

    /**
     * Return a {@link StrictLogger} for the given class.
     *
     * @param clazz the clazz to log
     * @return A strict logger.
     */

    StrictLogger getLogger(Class<?> clazz);
}
