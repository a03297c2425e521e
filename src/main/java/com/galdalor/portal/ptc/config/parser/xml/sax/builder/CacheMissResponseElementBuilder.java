/*
 * Collects the response transforms nested in a cache-miss-response element and moves them onto the
 * enclosing pipe. build returns an empty CacheMissResponseConfigs container and attachToParent
 * does nothing. The transforms therefore reach the pipe only in validate, which copies whatever
 * the container holds when it runs.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.config.element.ResponseTransformConfig;
import com.galdalor.portal.ptc.config.element.convenience.CacheMissResponseConfigs;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.List;
import java.util.Map;

public class CacheMissResponseElementBuilder extends ConfigElementBuilder
{
    public static final String CONFIG_ELEMENT = "cache-miss-response";

    public CacheMissResponseElementBuilder(Map<String, String> properties)
    {
        super(properties);
    }

    public String getConfigurationElementName()
    {
        return CONFIG_ELEMENT;
    }

    public Object build(XmlElement xmlElement, Object parent)
    {
        return new CacheMissResponseConfigs();
    }

    public void attachToParent(Object configElement, Object parent)
    {
        // Nothing will happens at this phase
    }
    
    @Override
    public void validate(Object obj, Object parent) 
    {
        // Only a pipe may enclose this element. Nothing limits the count, so a second
        // cache-miss-response in one pipe appends its transforms after those of the first.
        if (parent instanceof PipeConfig)
        {
            PipeConfig pipeConfig = (PipeConfig) parent;   
            
            // add filters to pipe
            CacheMissResponseConfigs cacheMissResponseConfigs = (CacheMissResponseConfigs) obj;
            List<ResponseTransformConfig> responseTransformConfigs = cacheMissResponseConfigs.getResponseTransformConfigs();
           
            for (ResponseTransformConfig responseFilterConfig : responseTransformConfigs)
            {
            	pipeConfig.addCacheMissResponseTransformConfig(responseFilterConfig);
            }
        }
        else
        {
                    
            throw new ProxyConfigurationParsingException(
                "The [cache-miss-response] element cannot be child of the given parent element");
        }         
    }
              
}
