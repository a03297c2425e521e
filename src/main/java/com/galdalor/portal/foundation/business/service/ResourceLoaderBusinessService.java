/*
 * Declares a lookup returning a Spring Resource for a portal name.
 */
package com.galdalor.portal.foundation.business.service;

import org.springframework.core.io.Resource;

public interface ResourceLoaderBusinessService {

    Resource loadResource(String portalName);

}
