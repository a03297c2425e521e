package com.galdalor.portal.contentservices.listener.annotation.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for the parameter that represents the repository the method is invoked on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Kept at runtime and limited to parameters, so reflection can locate the repository id
        // argument.
        ElementType.PARAMETER
})
public @interface RepositoryIdParam {

}
