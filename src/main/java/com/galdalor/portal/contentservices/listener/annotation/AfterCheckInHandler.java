/*
 * Method annotation kept at runtime so reflection can read it; its repositoryId array has no
 * default and must be given wherever it is used.
 */
package com.galdalor.portal.contentservices.listener.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterCheckInHandler {
    String[] repositoryId();
}
