package com.galdalor.portal.commons.api.logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to mark elements as Unused
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Unused {
}
