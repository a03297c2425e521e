package com.galdalor.portal.contentservices.listener.annotation.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for the parameter that is providing the content stream.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Retained at runtime so the listener dispatch can find this marker on a method parameter
        // by reflection.
        ElementType.PARAMETER
})
public @interface ContentStreamParam {

}
