package com.galdalor.portal.contentservices.listener.annotation.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for the parameter that holds the object properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Only usable on method parameters, and kept at runtime so reflection can read it.
        ElementType.PARAMETER
})
public @interface ObjectPropertiesParam {

}
