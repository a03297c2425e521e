/*
 * Adds nothing to the inherited response transformer holder; only the type differs.
 */
package com.galdalor.portal.ptc.config.element.convenience;

import com.galdalor.portal.ptc.config.element.convenience.holder.ResponseTransformerConfigHolderImpl;

public class CacheMissResponseConfigs extends ResponseTransformerConfigHolderImpl {

}
