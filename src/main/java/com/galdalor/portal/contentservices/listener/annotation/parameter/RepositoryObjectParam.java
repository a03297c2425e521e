package com.galdalor.portal.contentservices.listener.annotation.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for the parameter that represents the repository object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Runtime retention lets reflection find the argument that holds the repository object.
        ElementType.PARAMETER
})
public @interface RepositoryObjectParam {

}
