package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import com.galdalor.portal.foundation.commons.registry.RegistryElement;
import com.galdalor.portal.foundation.domain.model.Link;

/**
 * Base class to be extended for handling the breadcrumb start selection
 */
public abstract class AbstractBreadcrumbStartResolver implements
        RegistryElement<String> {

    /**
     * Method to return the number of steps the breadcrumb walks up from the start link
     *
     * @param startLink the link the breadcrumb starts from
     * @param params    the params used in the configuration of the dynamic content
     * @return number of steps
     */
    abstract int determineNumberOfSteps(Link startLink, NavigationDisplayParams params);

}
