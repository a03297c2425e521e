/*
 * Collects the response transforms nested in an error-response element and moves them onto the
 * enclosing pipe. As in the cache-miss variant, build returns an empty
 * ErrorResponseTransformConfigs container, attachToParent does nothing, and validate copies the
 * container's transforms to the pipe. Here, however, at most one such element per pipe is allowed.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.config.element.ResponseTransformConfig;
import com.galdalor.portal.ptc.config.element.convenience.ErrorResponseTransformConfigs;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.List;
import java.util.Map;

public class ErrorResponseElementBuilder extends ConfigElementBuilder
{
    public static final String CONFIG_ELEMENT = "error-response";

    public ErrorResponseElementBuilder(Map<String, String> properties)
    {
        super(properties);
    }

    public String getConfigurationElementName()
    {
        return CONFIG_ELEMENT;
    }

    public Object build(XmlElement xmlElement, Object parent)
    {
        return new ErrorResponseTransformConfigs();
    }

    public void attachToParent(Object configElement, Object parent)
    {
        // Nothing will happens at this phase
    }
    
    @Override
    public void validate(Object obj, Object parent) 
    {
        if (parent instanceof PipeConfig)
        {
            PipeConfig pipeConfig = (PipeConfig) parent;   
            
            // add filters to pipe
            ErrorResponseTransformConfigs errorResponseConfig = (ErrorResponseTransformConfigs) obj;
            
            // only 1 error-response element is allowed
            if ( pipeConfig.getErrorResponseTransformConfigs().size() > 0){
                // The limit is judged by the transforms already on the pipe. An earlier
                // error-response that held no transforms added nothing, so it does not count
                // against the limit.
                throw new ProxyConfigurationParsingException("Only one [error-response] element is allowed per pipe");
            }

            List<ResponseTransformConfig> responseTransformConfigs = errorResponseConfig.getResponseTransformConfigs();
            // Transforms are appended to the pipe in the container's list order.
            for (ResponseTransformConfig responseFilterConfig : responseTransformConfigs)
            {
                pipeConfig.addErrorResponseTransformConfig(responseFilterConfig);
            }
        }
        else
        {
                    
            // Any parent other than a pipe is rejected, including the proxy.
            throw new ProxyConfigurationParsingException(
                "The [error-response] element cannot be child of the given parent element");
        }         
    }
              
}
