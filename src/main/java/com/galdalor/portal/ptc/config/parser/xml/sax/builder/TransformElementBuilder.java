/*
 * Turns a transform element into a request or response transform config, choosing the kind from
 * the parent it sits in. build loads the class named in the class attribute and instantiates it by
 * reflection. attachToParent adds the resulting config to the parent's list. validate then copies
 * the config's parameters onto the transformer instance. build and attachToParent use the same
 * parent tests, so the two must be kept in step.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.common.Parameter;
import com.galdalor.portal.ptc.config.element.ParamConfig;
import com.galdalor.portal.ptc.config.element.RequestTransformConfig;
import com.galdalor.portal.ptc.config.element.ResponseTransformConfig;
import com.galdalor.portal.ptc.config.element.ResponseTransformSequenceConfig;
import com.galdalor.portal.ptc.config.element.convenience.CacheMissResponseConfigs;
import com.galdalor.portal.ptc.config.element.convenience.ErrorResponseTransformConfigs;
import com.galdalor.portal.ptc.config.element.convenience.RequestTransformsConfig;
import com.galdalor.portal.ptc.config.element.convenience.holder.ResponseTransformerConfigHolder;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;
import com.galdalor.portal.ptc.transform.request.AbstractRequestTransformer;
import com.galdalor.portal.ptc.transform.request.RequestTransformer;
import com.galdalor.portal.ptc.transform.response.AbstractResponseTransformer;
import com.galdalor.portal.ptc.transform.response.ResponseTransformer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The builder for configuration elements with name <B>transform</B>
 */
public class TransformElementBuilder extends ConfigElementBuilder {
    public static final String CONFIG_ELEMENT = "transform";
    public static final String CLASS_ATTR = "class";

    /**
     * @param properties the properties
     */
    public TransformElementBuilder(Map<String, String> properties) {
        super(properties);
    }

    @Override
    public String getConfigurationElementName() {
        return CONFIG_ELEMENT;
    }

    @Override
    public Object build(XmlElement xmlElement, Object parent) {
        // Request transforms are allowed only under a RequestTransformsConfig. The three response
        // parent types share the response branch below.
        if (parent instanceof RequestTransformsConfig) {
            final RequestTransformConfig transformConfig = new RequestTransformConfig();
            final String classPath = xmlElement.getAttribute(CLASS_ATTR);
            // isEmpty counts both null (attribute absent) and an empty string as missing, so
            // either one fails here before any class is loaded.
            if (StringUtils.isEmpty(classPath)) {
                throw new ProxyConfigurationParsingException("The [transform] element should contain an non empty ["
                        + CLASS_ATTR + "] attribute");
            }
            RequestTransformer transformer;
            try {
                // Class.forName followed by newInstance needs a public no-argument constructor. A
                // missing class, a failed construction, or a class that is not a
                // RequestTransformer (the cast fails) all land in the catch. There they are
                // rethrown as a parsing error with the cause kept.
                transformer = (RequestTransformer) Class.forName(classPath).newInstance();
            } catch (Exception e) {
                throw new ProxyConfigurationParsingException("The [" + CLASS_ATTR + "] attribute from the " + " ["
                        + CONFIG_ELEMENT + "] should point to a class from classPath that implement the " + "["
                        + RequestTransformer.class + "] or extends the " + "[" + AbstractRequestTransformer.class
                        + "]", e);
            }
            // The config now owns a fresh transformer instance for this element. Its parameters
            // are not set yet; validate adds them.
            transformConfig.setTransform(transformer);
            return transformConfig;
        } else if (parent instanceof ResponseTransformSequenceConfig
                || parent instanceof ErrorResponseTransformConfigs
                || parent instanceof CacheMissResponseConfigs) {
            // Same steps as the request branch, but the loaded class must be a
            // ResponseTransformer, otherwise the cast fails inside the try.
            final ResponseTransformConfig transformConfig = new ResponseTransformConfig();
            final String classPath = xmlElement.getAttribute(CLASS_ATTR);
            if (StringUtils.isEmpty(classPath)) {
                throw new ProxyConfigurationParsingException("The [transform] element should contain an non empty ["
                        + CLASS_ATTR + "] attribute");
            }
            ResponseTransformer transformer;
            try {
                transformer = (ResponseTransformer) Class.forName(classPath).newInstance();
            } catch (Exception e) {
                throw new ProxyConfigurationParsingException("The [" + CLASS_ATTR + "] attribute from the " + " ["
                        + CONFIG_ELEMENT + "] should point to a class from classPath that implement the " + "["
                        + ResponseTransformer.class + "] or extends the " + "[" + AbstractResponseTransformer.class
                        + "]", e);
            }

            transformConfig.setTransform(transformer);
            return transformConfig;
        } else {
            // Any other parent, including null (instanceof is false for null), stops parsing with
            // an error.
            throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
                    + "] element cannot " + "be child of the given parent element");
        }
    }

    @Override
    public void attachToParent(Object configElement, Object parent) {
        if (parent instanceof RequestTransformsConfig) {
            RequestTransformsConfig transformsConfig = (RequestTransformsConfig) parent;
            transformsConfig.addRequestTransform((RequestTransformConfig) configElement);
        } else if (parent instanceof ResponseTransformSequenceConfig
                || parent instanceof ErrorResponseTransformConfigs
                || parent instanceof CacheMissResponseConfigs) {
            // All three response parent types are cast to ResponseTransformerConfigHolder. Each
            // must implement it, or a ClassCastException is thrown here.
            ResponseTransformerConfigHolder responseTransformerConfigHolder =
                    (ResponseTransformerConfigHolder) parent;
            responseTransformerConfigHolder.addResponseTransformConfig((ResponseTransformConfig) configElement);
        } else {
            // Mirrors the rejection in build, so an unexpected parent fails in either step.
            throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
                    + "] element cannot " + "be child of the given parent element");
        }
    }

    @Override
    public void validate(Object obj, Object parent) {
        // The transformer is created in build, but its parameters are copied only here. They reach
        // the instance only once validate is called for this element.
        setParametersToTransformerInstance(obj);
    }

    @SuppressWarnings("unchecked")
    private void setParametersToTransformerInstance(Object transformConfig) {
        // Objects that are neither request nor response transform configs pass through without
        // change.
        if (transformConfig instanceof RequestTransformConfig) {
            RequestTransformConfig requestTransformConfig = (RequestTransformConfig) transformConfig;
            RequestTransformer transformer = requestTransformConfig.getTransform();
            Map<String, ParamConfig> paramMap = requestTransformConfig.getParamMap();
            // An empty param map leaves the transformer with no parameters added.
            Set<String> set = paramMap.keySet();

            for (String key : set) {
                ParamConfig paramConfig = requestTransformConfig.getParam(key);
                List<String> paramValues = paramConfig.getValues();

                // Each key becomes one Parameter that carries all its values. For example, a param
                // p with values a and b yields Parameter("p", [a, b]).
                Parameter parameter = new Parameter(key, paramValues);
                transformer.addParameter(parameter);
            }
        } else if (transformConfig instanceof ResponseTransformConfig) {
            // Same copying as the request branch, applied to the response transformer.
            ResponseTransformConfig responseTransformConfig = (ResponseTransformConfig) transformConfig;
            ResponseTransformer transformer = responseTransformConfig.getTransform();
            Map<String, ParamConfig> paramMap = responseTransformConfig.getParamMap();
            Set<String> set = paramMap.keySet();
            for (String key : set) {
                ParamConfig paramConfig = responseTransformConfig.getParam(key);
                List<String> paramValues = paramConfig.getValues();

                Parameter parameter = new Parameter(key, paramValues);
                transformer.addParameter(parameter);
            }
        }
    }
}
