/*
 * Maps a url element under a pipe onto that pipe's single URLConfig. It then rejects the result if
 * no values were gathered into it.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.config.element.URLConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.Map;

/**
 * The builder for configuration elements with name <B>url</B>
 */
public class URLConfigBuilder extends ConfigElementBuilder {
    public static final String CONFIG_ELEMENT = "url";

    /**
     * @param properties the properties
     */
    public URLConfigBuilder(Map<String, String> properties) {
        super(properties);
    }

    @Override
    public String getConfigurationElementName() {
        return CONFIG_ELEMENT;
    }

    @Override
    public Object build(XmlElement xmlElement, Object parent) {
        if (parent instanceof PipeConfig) {
            final PipeConfig pipeConfig = (PipeConfig) parent;
            // Reusing the pipe's existing URLConfig means a second url element under the same pipe
            // adds to the same object instead of replacing it.
            URLConfig urlConfig = pipeConfig.getUrlConfig();
            if (urlConfig == null) {
                urlConfig = new URLConfig();
            }
            return urlConfig;
        } else {
            throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
                    + "] element cannot " + "be child of the given parent element");
        }
    }

    @Override
    public void attachToParent(Object configElement, Object parent) {
        final PipeConfig pipeConfig = (PipeConfig) parent;
        // Casts the parent without checking it, relying on build having already rejected any
        // parent that is not a PipeConfig. Setting the same object again is harmless.
        pipeConfig.setUrlConfig((URLConfig) configElement);
    }

    @Override
    public void validate(Object obj, Object parent) {
        final URLConfig urlConfig = (URLConfig) obj;
        // A url with no values, for example an empty url element, is rejected with a parsing
        // error.
        if (urlConfig.getValues().size() == 0) {
            throw new ProxyConfigurationParsingException("The [url] element should contain at least " + "on [value] element");
        }
    }
}
