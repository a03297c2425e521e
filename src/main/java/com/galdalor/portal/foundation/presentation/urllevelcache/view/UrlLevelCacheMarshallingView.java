/*
 * Marshals the model object into a string rather than straight to the response, so the same XML
 * can be kept in the request context and also written out. The constructor fixes a UTF-8 XML
 * content type.
 */
package com.galdalor.portal.foundation.presentation.urllevelcache.view;

import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.presentation.urllevelcache.entity.MarshalledResponseCacheEntity;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamResult;

import org.springframework.oxm.Marshaller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.servlet.view.xml.MarshallingView;

/**
 * Marshalling view whose output can be served again by the URL level cache: the XML is put into the request context
 * as a {@link MarshalledResponseCacheEntity} for the model's "item" before it is written; the dispatcher servlet
 * stores it when the item is cacheable.
 */
public class UrlLevelCacheMarshallingView extends MarshallingView {

    /**
     * Mirrors the parent's marshaller so that rendering can call it directly. setMarshaller keeps
     * both in step.
     */
    private Marshaller marshaller;

    public UrlLevelCacheMarshallingView() {
        super();
        setContentType("application/xml;charset=UTF-8");
    }

    public UrlLevelCacheMarshallingView(final Marshaller pMarshaller) {
        this();
        setMarshaller(pMarshaller);
    }

    @Override
    public void setMarshaller(final Marshaller pMarshaller) {
        super.setMarshaller(pMarshaller);
        this.marshaller = pMarshaller;
    }

    @Override
    protected void renderMergedOutputModel(final Map<String, Object> model, final HttpServletRequest request,
            final HttpServletResponse response) throws Exception {
        Object toBeMarshalled = locateToBeMarshalled(model);
        if (toBeMarshalled == null) {
            // When locateToBeMarshalled finds no object in the model, rendering fails instead of
            // writing an empty response.
            throw new IllegalStateException("Unable to locate object to be marshalled in model: " + model);
        }
        StringWriter xmlWriter = new StringWriter();
        marshaller.marshal(toBeMarshalled, new StreamResult(xmlWriter));
        String xml = xmlWriter.toString();

        // Set before any bytes are written. A model without "item" gives an entity with a null
        // item.
        ThreadLocalRequestContext.getContext()
                .setUrlLevelCacheEntity(new MarshalledResponseCacheEntity((Item) model.get("item"), xml));

        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        setResponseContentType(request, response);
        // The length counts UTF-8 bytes, not characters. For example, "é" is one char but two
        // bytes.
        response.setContentLength(bytes.length);
        FileCopyUtils.copy(bytes, response.getOutputStream());
    }
}
