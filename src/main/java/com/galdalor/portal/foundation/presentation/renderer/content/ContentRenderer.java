package com.galdalor.portal.foundation.presentation.renderer.content;

import java.util.Map;

/**
 * Rendering of widget content.
 *
 */
public interface ContentRenderer {

    /**
     * Renders the widget's template.
     *
     * @param model the model to be used as a data source, the key is the name of the variable available in the template
     *      and the value is the object with the data
     * @param template the template to render
     * @return rendered template
     * @throws Exception in case of any problem
     */
    String renderTemplate(Map<String, Object> model, String template) throws Exception;

    /**
     * Processes html and removes 'unwanted' elements (e.g. scripts), then makes it more
     * portal-friendly.
     *
     * @param html the html to be processed
     * @return processed html
     * @throws Exception in case of any problem
     */
    String cleanHtml(String html) throws Exception;

}
