/*
 * Marker annotation with no members, placed on types and kept at runtime so reflection can find
 * the classes that carry it.
 */
package com.galdalor.portal.contentservices.listener.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentServicesListener {
}
