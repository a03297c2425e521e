package com.galdalor.portal.contentservices.listener.annotation.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for the parameter that represents the Target Folder Id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Runtime retention lets reflection pick out the argument that holds the target folder id.
        ElementType.PARAMETER
})
public @interface TargetFolderIdParam {

}
