/*
 * Applies only to methods and stays readable by reflection at runtime; the repositoryId array has
 * no default and must be set.
 */
package com.galdalor.portal.contentservices.listener.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeUpdateObjectHandler {
    String[] repositoryId();
}
