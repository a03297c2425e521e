/*
 * Exposes an id whose type each caller chooses through the generic return.
 */
package com.galdalor.portal.contentservices.model;

public interface ContentHolder {
    <T> T id();
}
