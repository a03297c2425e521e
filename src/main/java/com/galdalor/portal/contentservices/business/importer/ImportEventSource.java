/*
 * Lets an ImportEventListener register with a component to receive its import events.
 */
package com.galdalor.portal.contentservices.business.importer;

public interface ImportEventSource {

    void registerEventListener(final ImportEventListener eventListener);
}
