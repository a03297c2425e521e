package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.commons.registry.RegistryElement;

/**
 * Base class to be extended for handling navigation root selection in
 * "Advanced Nav"
 */
public abstract class AbstractNavigationStartResolver implements RegistryElement<String> {

    /**
     * Shared with subclasses so that they can look up links while resolving the root; it is
     * whatever was passed to the constructor.
     */
    protected LinkBusinessService linkBusinessService;

    /**
     * Subclasses must pass the link service through; the base class keeps the reference and does
     * not check it for null.
     */
    public AbstractNavigationStartResolver(LinkBusinessService linkBusinessService) {
        super();
        this.linkBusinessService = linkBusinessService;
    }

    /**
     * Method to return the uuid of the link that is to be the navigation root
     *
     * @param dynamicContentModel the params used in the configuration of the dynamic content
     * @return string uuid
     */
    public abstract String getDisplayRootUuid(NavigationDisplayParams dynamicContentModel);

}
