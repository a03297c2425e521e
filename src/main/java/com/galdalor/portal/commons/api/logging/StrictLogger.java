package com.galdalor.portal.commons.api.logging;

/**
 * The logger of the strict logging solution: free text on every level, and {@link ILogEvent}s with an id, a message and
 * an action for warnings and errors; such an event may also be logged on the debug or info level. Messages take SLF4J's {}
 * placeholders; a trailing Throwable is logged with its stack trace.
 */
public interface StrictLogger {

    /**
     * Check these before building costly arguments, since the methods below still do their own
     * work when the level is off.
     */
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    void trace(String message, Object... args);

    void debug(String message, Object... args);

    void debug(ILogEvent event, Object... args);

    void info(String message, Object... args);

    void info(ILogEvent event, Object... args);

    void warn(String message, Object... args);

    /**
     * The event overloads take WarnLogEvent and ErrorLogEvent respectively, so an event of one
     * level can't be passed to the other method.
     */
    void warn(WarnLogEvent event, Object... args);

    void error(String message, Object... args);

    void error(ErrorLogEvent event, Object... args);
}
