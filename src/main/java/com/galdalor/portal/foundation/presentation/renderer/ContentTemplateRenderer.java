/*
 * Contract for turning a template path, item and input model into rendered text.
 */
package com.galdalor.portal.foundation.presentation.renderer;

import java.util.Map;

public interface ContentTemplateRenderer {

    String render(String itemUUID, String pTemplateUrl, String contextItemName, Map<String, String> pInputModel)
            throws Exception;
}
