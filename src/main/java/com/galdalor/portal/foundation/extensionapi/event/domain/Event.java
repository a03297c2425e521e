/*
 * Empty abstract base type for events; subclasses inherit Serializable through it.
 */
package com.galdalor.portal.foundation.extensionapi.event.domain;

import java.io.Serializable;

public abstract class Event implements Serializable {

}
