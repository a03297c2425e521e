/*
 * A Spring view whose compiled template is set from outside. Rendering sets the view's content
 * type and then runs the Mustache template with the merged model straight into the response
 * writer.
 */
package com.galdalor.portal.foundation.presentation.renderer.mustache;

import com.samskivert.mustache.Template;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractTemplateView;

/**
 * A view that renders its compiled Mustache template with the model.
 */
public class MustacheView extends AbstractTemplateView {

    private Template template;

    public void setTemplate(final Template pTemplate) {
        this.template = pTemplate;
    }

    public Template getTemplate() {
        return template;
    }

    @Override
    protected void renderMergedTemplateModel(final Map<String, Object> model, final HttpServletRequest request,
            final HttpServletResponse response) throws Exception {
        // The content type has to be set before getWriter is called, or the writer's character
        // encoding doesn't follow it.
        response.setContentType(getContentType());
        template.execute(model, response.getWriter());
    }
}
