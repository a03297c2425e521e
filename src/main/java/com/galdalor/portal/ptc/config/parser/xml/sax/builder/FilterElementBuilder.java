/*
 * Creates request or response filter instances for filter elements and stores them in config
 * objects inside the enclosing filter-list container. build picks the config type from the parent,
 * then instantiates the class named by the class attribute through its no-argument constructor.
 * attachToParent adds the config to the matching container. validate then copies the parameters
 * gathered on the config, each a name with its value list, into the filter instance through
 * addParameter. The filter thus receives whatever parameters the config holds when validate runs.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.common.Parameter;
import com.galdalor.portal.ptc.config.element.ParamConfig;
import com.galdalor.portal.ptc.config.element.RequestFilterConfig;
import com.galdalor.portal.ptc.config.element.ResponseFilterConfig;
import com.galdalor.portal.ptc.config.element.convenience.RequestFiltersConfig;
import com.galdalor.portal.ptc.config.element.convenience.ResponseFiltersConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;
import com.galdalor.portal.ptc.filter.request.AbstractRequestFilter;
import com.galdalor.portal.ptc.filter.request.RequestFilter;
import com.galdalor.portal.ptc.filter.response.AbstractResponseFilter;
import com.galdalor.portal.ptc.filter.response.ResponseFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Builder used for parsing [filter] elements. Depending on the parent, a
 * request or a response filter is instantiated from the class named by the
 * [class] attribute.
 */
public class FilterElementBuilder extends ConfigElementBuilder
{

    public static final String CONFIG_ELEMENT = "filter";
    
    public static final String CLASS_ATTR = "class";   

    public FilterElementBuilder(Map<String, String> properties)
    {
        super(properties);
    }

    public String getConfigurationElementName()
    {
        return CONFIG_ELEMENT;
    }

    public Object build(XmlElement xmlElement, Object parent)
    {
        // the parent decides whether a request or a response filter is built
        if (parent instanceof RequestFiltersConfig)
        {
            RequestFilterConfig filterConfig = new RequestFilterConfig();

            String classPath = xmlElement.getAttribute(CLASS_ATTR);
            // The class name is used as written, with no property resolution. An empty or missing
            // name fails before any class loading.
            if (StringUtils.isEmpty(classPath))
            {
                throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
                    + "] element should contain an non empty [" + CLASS_ATTR + "] attribute");
            }
            RequestFilter filter;
            try
            {
                // The cast sits inside the try. A class that exists but does not implement
                // RequestFilter is therefore reported with the same message as one that cannot be
                // found or instantiated, with the cause attached.
                filter = (RequestFilter) Class.forName(classPath).newInstance();
            }
            catch (Exception e)
            {
                throw new ProxyConfigurationParsingException("The [" + CLASS_ATTR
                    + "] attribute from the  [" + CONFIG_ELEMENT
                    + "] should point to a class from classPath that implement the ["
                    + RequestFilter.class + "] or extends the " + "[" + AbstractRequestFilter.class
                    + "]", e);
            }
            filterConfig.setFilter(filter);
            return filterConfig;
        }
        else if (parent instanceof ResponseFiltersConfig)
        {
            // Mirrors the request branch, with ResponseFilter as the type the loaded class must
            // implement.
            ResponseFilterConfig filterConfig = new ResponseFilterConfig();

            String classPath = xmlElement.getAttribute(CLASS_ATTR);
            if (StringUtils.isEmpty(classPath))
            {
                throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
                    + "] element should contain an non empty [" + CLASS_ATTR + "] attribute");
            }
            ResponseFilter filter;
            try
            {
                filter = (ResponseFilter) Class.forName(classPath).newInstance();
            }
            catch (Exception e)
            {
                throw new ProxyConfigurationParsingException("The [" + CLASS_ATTR
                    + "] attribute from the  [" + CONFIG_ELEMENT
                    + "] should point to a class from classPath that implement the ["
                    + ResponseFilter.class + "] or extends the " + "[" + AbstractResponseFilter.class
                    + "]", e);
            }
            filterConfig.setFilter(filter);
            return filterConfig;
        }
        else
        {
            // Any other parent fails here, before a config object or filter instance is created.
            throw new ProxyConfigurationParsingException(
                "The [" + CONFIG_ELEMENT
                    + "] element cannot be child of the given parent element");
        }
    }

    public void attachToParent(Object configElement, Object parent)
    {
        if (parent instanceof RequestFiltersConfig)
        {
            RequestFiltersConfig filtersConfig = (RequestFiltersConfig) parent;
            // The cast holds because build produced a RequestFilterConfig for this same kind of
            // parent; passing a different parent to the two calls would break it.
            filtersConfig.addRequestFilter((RequestFilterConfig) configElement);
        }
        else if (parent instanceof ResponseFiltersConfig)
        {
            ResponseFiltersConfig filtersConfig = (ResponseFiltersConfig) parent;
            filtersConfig.addResponseFilter((ResponseFilterConfig) configElement);
        }
        else
        {
            throw new ProxyConfigurationParsingException(
                "The [" + CONFIG_ELEMENT
                    + "] element cannot be child of the given parent element");
        }
    }

    /**
     * Passes the parameters and values collected in the filter config on to
     * the filter instance.
     */
    @Override
    public void validate(Object obj, Object parent)
    {
        setParametersToFilterInstance(obj);
    }

    /**
     * Works the same way for both filter kinds. For each parameter name in the config's map, that
     * name's ParamConfig value list is wrapped in a Parameter and added to the filter. For
     * example, a config mapping mode to the values fast and strict gives the filter one Parameter
     * named mode holding both values. Any other object type passes through without effect.
     */
    private void setParametersToFilterInstance(Object filterConfig)
    {
        if (filterConfig instanceof RequestFilterConfig)
        {
            RequestFilterConfig requestFilterConfig = (RequestFilterConfig) filterConfig;
            RequestFilter filter = requestFilterConfig.getFilter();
            Map<String, ParamConfig> paramMap = requestFilterConfig.getParamMap();
            Set<String> set = paramMap.keySet();
            for (String key : set)
            {
                ParamConfig paramConfig = requestFilterConfig.getParam(key);
                List<String> paramValues = paramConfig.getValues();
                Parameter parameter = new Parameter(key, paramValues);
                filter.addParameter(parameter);
            }
        }
        else if (filterConfig instanceof ResponseFilterConfig)
        {
            ResponseFilterConfig responseFilterConfig = (ResponseFilterConfig) filterConfig;
            ResponseFilter filter = responseFilterConfig.getFilter();
            Map<String, ParamConfig> paramMap = responseFilterConfig.getParamMap();
            Set<String> set = paramMap.keySet();
            for (String key : set)
            {
                ParamConfig paramConfig = responseFilterConfig.getParam(key);
                List<String> paramValues = paramConfig.getValues();
                Parameter parameter = new Parameter(key, paramValues);
                filter.addParameter(parameter);
            }
        }
    }
}
