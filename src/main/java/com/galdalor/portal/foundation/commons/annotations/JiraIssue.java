package com.galdalor.portal.foundation.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks source code that relates to an issue in the issue tracker.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface JiraIssue {
    /**
     * Retention is SOURCE, so this annotation is discarded at compile time and cannot be read by
     * reflection at runtime.
     */
    public String project() default "PSFIVE";

    public int number();

    /**
     * Zero means no parent issue is recorded.
     */
    public int parent() default 0;

    public String description() default "";
}
