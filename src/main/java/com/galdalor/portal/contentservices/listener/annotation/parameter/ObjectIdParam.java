package com.galdalor.portal.contentservices.listener.annotation.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for the parameter that represents the Object Id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Runtime retention and a parameter-only target let reflection find which argument carries
        // the object id.
        ElementType.PARAMETER
})
public @interface ObjectIdParam {

}
