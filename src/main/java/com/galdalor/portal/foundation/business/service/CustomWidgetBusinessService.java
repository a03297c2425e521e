/*
 * Declares a single reset operation for a widget identified by its context item name and name.
 */
package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;

public interface CustomWidgetBusinessService {

    void resetRegularWidgetToDefault(String contextItemName, String name) throws FoundationException;
    
}
