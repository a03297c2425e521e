/*
 * Declares nothing beyond what it inherits from Event.
 */
package com.galdalor.portal.foundation.business.events.impl.items;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

public class RefreshedContentEvent extends Event {
}
