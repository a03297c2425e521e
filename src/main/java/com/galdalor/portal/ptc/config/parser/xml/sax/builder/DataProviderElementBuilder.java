/*
 * Builds a DataProviderConfig from a data-provider element and places it on the proxy or on a
 * pipe. Under the proxy the element must declare its own id; under a pipe it may instead point at
 * one by referenceId. The enabled flag and an optional provider class name are copied as well.
 * attachToParent lets the proxy collect providers through addDataProviderConfig, while a pipe
 * accepts only one.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.ProxyConfig;
import com.galdalor.portal.ptc.config.element.DataProviderConfig;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DataProviderElementBuilder extends ConfigElementBuilder
{

    public static final String CONFIG_ELEMENT = "data-provider";

    public static final String ID_ATTR = "id";

    public static final String REFERENCE_ID_ATTR = "referenceId";
    
    public static final String ENABLED_ATTR = "enabled";
    
    public static final String CLASS_ATTR = "class";

    public DataProviderElementBuilder(Map<String, String> properties)
    {
        super(properties);
    }

    public String getConfigurationElementName()
    {
        return CONFIG_ELEMENT;
    }

    public Object build(XmlElement xmlElement, Object parent)
    {
        DataProviderConfig config = new DataProviderConfig();

        // either id or referenceId should be supplied as a attribute
        String id = xmlElement.getAttribute(ID_ATTR);
        // The id is stored as written, without property resolution. When it is present, any
        // referenceId is ignored, whatever the parent.
        if (StringUtils.isNotEmpty(id))
        {
            config.setId(id);
        }
        else
        {
            // With no id and a parent other than proxy or pipe, neither id nor refId is set and
            // build continues; attachToParent then rejects that parent.
            if (parent instanceof ProxyConfig)
            {
                throw new ProxyConfigurationParsingException(
                    "The [data-provider] element should contain an [" + ID_ATTR
                        + "] attribute."
                        + "This is required only when the [data-provider] element is child of [proxy] element");
            }
            else if (parent instanceof PipeConfig)
            {
                String refId = xmlElement.getAttribute(REFERENCE_ID_ATTR);
                // referenceId, unlike id, has its property references resolved before it is
                // stored.
                if (StringUtils.isNotEmpty(refId))
                {
                    // Resolve properties
                    refId = getTextWithResolvedProperties(refId);
                    config.setRefId(refId);
                }
                else
                {
                    throw new ProxyConfigurationParsingException(
                        "The [data-provider] element should contain an [" + ID_ATTR
                            + "] attribute or a [" + REFERENCE_ID_ATTR + "] attribute");
                }
            }
        }

        // enabled unless the attribute says otherwise
        String enabled = xmlElement.getAttribute(ENABLED_ATTR);
        if (enabled == null)
        {
            // Only an absent attribute falls back to enabled.
            config.setEnabled(true);
        }
        else
        {
            enabled = getTextWithResolvedProperties(enabled);
            // Boolean.valueOf yields true only for the resolved text true in any letter case, so
            // enabled="yes" disables the provider.
            config.setEnabled(Boolean.valueOf(enabled));            
        }
        
        // set the dataProviderClass if given
        String dataProviderClass = xmlElement.getAttribute(CLASS_ATTR);
        // The class name is kept as raw text; it is neither property-resolved nor loaded here.
        if( dataProviderClass != null){
            config.setDataProviderClass(dataProviderClass);
        }

        return config;
    }
    
    public void attachToParent(Object configElement, Object parent)
    {
        DataProviderConfig config = (DataProviderConfig) configElement;
        if (parent instanceof ProxyConfig)
        {
            ProxyConfig proxyConfig = (ProxyConfig) parent;
            proxyConfig.addDataProviderConfig(config);
        }
        else if (parent instanceof PipeConfig)
        {
            PipeConfig pipeConfig = (PipeConfig) parent;
            // A pipe that already holds a provider rejects a second one instead of replacing it.
            if (pipeConfig.getDataProviderConfig() != null)
            {
                throw new ProxyConfigurationParsingException(
                    "The [pipe] element accept only one child [data-provider] element");
            }
            pipeConfig.setDataProviderConfig(config);
        }
        else
        {
            throw new ProxyConfigurationParsingException(
                "The [data-provider] element cannot be child of the given parent element");
        }
    }    
}
