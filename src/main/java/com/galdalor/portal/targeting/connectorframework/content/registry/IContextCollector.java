package com.galdalor.portal.targeting.connectorframework.content.registry;

import com.galdalor.portal.foundation.rulesengine.jaxb.context.ContextType;
import com.galdalor.portal.foundation.rulesengine.jaxb.context.SegmentType;
import com.galdalor.portal.targeting.connectorframework.content.contexts.definition.SegmentDefinition;
import com.galdalor.portal.targeting.connectorframework.content.contexts.definition.SelectorDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Implementers of this interface represent a context collector that can be registered and then used when describing the targeting
 * meta-data and collected at runtime dynamically.
 */
public interface IContextCollector {

    /**
     * @return the id in which this component is going to be identified in the descriptor
     */
    String getContextId();

    /**
     * Describes the context type, id, label, scope...provides the selectors
     * 
     * @param portletId
     *            (Optional! can be null) the caller portlet to be targeted
     * @param runtimeParameters
     *            the desired set of parameters (used to filter possible contexts & selectors)
     * @return the context type with all the selectors inside precisely defined
     */
    ContextType describeContextType(String portletId, Map<String, String> runtimeParameters);

    /**
     * Describes the segments with all the parameters
     * 
     * @param rawSegments
     * @return a collection of segment types to be represented in the descriptor
     */
    @Deprecated
    Collection<? extends SegmentType> describeSegments(List<SegmentDefinition> rawSegments);

    /**
     * 
     * @param portletId
     *            (Optional! can be null) the caller portlet to be targeted
     * @param runtimeParameters
     *            a set of arguments for the moment thought to allow to target a specific portlet and a media type (desktop|mobile)
     * @return a collection of segment context switches & parameters that will be used at evaluation time
     *         it's good practice to have the id of the segment tied up with the context (selector) that generated it
     */
    @Deprecated
    List<SegmentDefinition> defineSegments(final String portletId,
        final Map<String, String> runtimeParameters);

    /**
     * 
     * @param portletId
     *            (Optional! can be null) the caller portlet to be targeted
     * @param runtimeParameters
     *            a set of arguments for the moment thought to allow to target a specific portlet and a media type (desktop|mobile)
     * @return a collection of selector context switches & parameters that will be used at evaluation time
     */
    List<SelectorDefinition> defineSelectors(final String portletId,
        final Map<String, String> runtimeParameters);

}
