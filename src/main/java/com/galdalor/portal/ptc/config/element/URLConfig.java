/*
 * Names the value container that PipeConfig uses for its URL values.
 */
package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ValueConfigContainerImpl;

public class URLConfig extends ValueConfigContainerImpl {
}
