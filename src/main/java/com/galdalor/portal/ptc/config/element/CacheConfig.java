/*
 * Declares a cache reference id and an enabled flag on top of named parameter lookup and storage.
 */
package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ParamConfigContainer;

public interface CacheConfig extends ParamConfigContainer {

	String getRefId();

	void setRefId(String refId);

	boolean isEnabled();

	void setEnabled(boolean enabled);

}
