/*
 * Keeps at most one context collector per context id in a concurrent map, so collectors can be
 * registered from several threads. A null collector is ignored, and a second collector with an
 * already registered id is logged and dropped. Subclasses read the registered collectors through
 * read-only views and build the full targeting descriptor in describeAll. They can also log that
 * descriptor at debug level with dumpDescriptor and reuse the fixed catalogue of value types and
 * operators from describeTypes.
 */
package com.galdalor.portal.targeting.connectorframework.content.registry;

import com.galdalor.portal.foundation.rulesengine.jaxb.context.ContextType;
import com.galdalor.portal.foundation.rulesengine.jaxb.context.OperatorType;
import com.galdalor.portal.foundation.rulesengine.jaxb.context.OperatorsType;
import com.galdalor.portal.foundation.rulesengine.jaxb.context.SegmentType;
import com.galdalor.portal.foundation.rulesengine.jaxb.context.SelectorType;
import com.galdalor.portal.foundation.rulesengine.jaxb.context.Targeting;
import com.galdalor.portal.foundation.rulesengine.jaxb.context.TypeType;
import com.galdalor.portal.foundation.rulesengine.jaxb.context.TypesType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractContextCollectorRegistry implements
        ContextCollectorRegistry {

    private final static Logger LOG =
        LoggerFactory.getLogger(AbstractContextCollectorRegistry.class);

    /**
     * Keyed by IContextCollector.getContextId(); the first collector registered under an id keeps
     * its slot for the life of the registry.
     */
    private final ConcurrentHashMap<String, IContextCollector> registry =
        new ConcurrentHashMap<String, IContextCollector>();

    @Override
    public void register(final IContextCollector collector) {
        if (collector != null) {
            LOG.info("REGISTERING COLLECTOR: '{}'", collector.getContextId());

            // putIfAbsent checks and inserts in one atomic step, so two threads registering the
            // same id cannot both win. A null context id is rejected by ConcurrentHashMap with a
            // NullPointerException.
            final IContextCollector old =
                this.registry.putIfAbsent(collector.getContextId(),
                        collector);

            // A non-null result is the collector already stored under this id; the new one is
            // discarded, not swapped in.
            if (old != null) {
                LOG.warn("The targeting context collector is already "
                        + "registered, skipping: {}", old);
            }

        }
    }

    /**
     * Returns a read-only view of the map's values, not a snapshot, so collectors registered later
     * show up in it. Callers cannot add or remove collectors through it.
     */
    protected Collection<IContextCollector> getCollectors() {
        return Collections.unmodifiableCollection(this.registry.values());
    }

    @Override
    public abstract Targeting describeAll(final String portletId,
        Map<String, String> runtimeParameters);

    /**
     * Expects segments, contexts and each context's selectors to be non-null, since it reads them
     * without checks. The loops run even when debug logging is off; only the output is suppressed.
     */
    protected void dumpDescriptor(final Targeting targetingType) {
        final List<ContextType> contextTypeList =
            targetingType.getContexts().getContext();
        LOG.debug("\tGlobal segments:");
        // Global segments are logged once, before any context, as "[id] label" lines.
        for (final SegmentType segment : targetingType.getSegments().getSegment()) {
            LOG.debug("\t\t[{}] {}", segment.getId(), segment.getLabel());
        }

        // Each context is printed as a header framed by dashed lines, then its selectors, then a
        // blank line as a separator.
        for (final ContextType contextType : contextTypeList) {
            LOG.debug("----------------------------");
            LOG.debug("\t[{}] {}", contextType.getId(),
                contextType.getDescription());
            LOG.debug("----------------------------");
            LOG.debug("\tselectors:");
            for (final SelectorType selector : contextType.getSelectors().getSelector()) {
                LOG.debug("\t\t[{}] {}", selector.getId(), selector.getLabel());
            }
            LOG.debug("");
        }
    }

    /**
     * Same read-only live view as getCollectors; both wrap the same map values.
     */
    protected Collection<IContextCollector> getContextCollectors() {
        return Collections.unmodifiableCollection(this.registry.values());
    }

    /**
     * Builds a new TypesType on every call, so a caller can change the result without affecting
     * later calls. Five types are added in order: integer, range, boolean, string and enum. Each
     * type gets its own OperatorsType, so operator ids only need to be unique within one type;
     * integer, string and enum all reuse "equal" and "not_equal".
     */
    protected TypesType describeTypes() {
        final TypesType types = new TypesType();
        final TypeType typeInteger = new TypeType();
        typeInteger.setId("integer");
        final OperatorsType integerOperators = new OperatorsType();

        final OperatorType integerEqualOperatorType = new OperatorType();
        integerEqualOperatorType.setId("equal");
        integerEqualOperatorType.setLabel("=");
        integerEqualOperatorType.setDescription("is equals to");
        integerOperators.getOperator().add(integerEqualOperatorType);

        final OperatorType integerNotEqualOperatorType = new OperatorType();
        integerNotEqualOperatorType.setId("not_equal");
        // Labels such as "&ne;", "&gt;" and "&le;" are HTML character entities, so they show as
        // symbols only where the label is rendered as HTML.
        integerNotEqualOperatorType.setLabel("&ne;");
        integerNotEqualOperatorType.setDescription("is not equals to");
        integerOperators.getOperator().add(integerNotEqualOperatorType);

        final OperatorType integerGreaterOperatorType = new OperatorType();
        integerGreaterOperatorType.setId("greater");
        integerGreaterOperatorType.setLabel("&gt;");
        integerGreaterOperatorType.setDescription("is greater than");
        integerOperators.getOperator().add(integerGreaterOperatorType);

        final OperatorType integerGreaterOrEqualOperatorType = new OperatorType();
        integerGreaterOrEqualOperatorType.setId("greater_or_equal");
        integerGreaterOrEqualOperatorType.setLabel("&ge;");
        integerGreaterOrEqualOperatorType.setDescription("is greater than or equals");
        integerOperators.getOperator().add(integerGreaterOrEqualOperatorType);

        final OperatorType integerLessOperatorType = new OperatorType();
        integerLessOperatorType.setId("less");
        integerLessOperatorType.setLabel("&lt;");
        integerLessOperatorType.setDescription("is less than");
        integerOperators.getOperator().add(integerLessOperatorType);

        final OperatorType integerLessOrEqualOperatorType = new OperatorType();
        integerLessOrEqualOperatorType.setId("less_or_equal");
        integerLessOrEqualOperatorType.setLabel("&le;");
        integerLessOrEqualOperatorType.setDescription("is less than or equals");
        integerOperators.getOperator().add(integerLessOrEqualOperatorType);

        // The default is chosen by operator id, not by position in the list, and must match one of
        // the ids added above.
        integerOperators.setDefaultId("equal");
        typeInteger.setOperators(integerOperators);
        types.getType().add(typeInteger);

        final TypeType typeRange = new TypeType();
        typeRange.setId("range");
        final OperatorsType rangeOperators = new OperatorsType();

        // Range and boolean operators get an id and a label but no description, unlike the integer
        // ones.
        final OperatorType InOperatorType = new OperatorType();
        InOperatorType.setId("in");
        InOperatorType.setLabel("in");
        rangeOperators.getOperator().add(InOperatorType);

        final OperatorType NotInEqualOperatorType = new OperatorType();
        NotInEqualOperatorType.setId("not_in");
        NotInEqualOperatorType.setLabel("not in");
        rangeOperators.getOperator().add(NotInEqualOperatorType);

        rangeOperators.setDefaultId("in");
        typeRange.setOperators(rangeOperators);
        types.getType().add(typeRange);

        final TypeType typeBoolean = new TypeType();
        typeBoolean.setId("boolean");
        final OperatorsType booleanOperators = new OperatorsType();

        final OperatorType IsTrueOperatorType = new OperatorType();
        IsTrueOperatorType.setId("is_true");
        IsTrueOperatorType.setLabel("Yes");
        booleanOperators.getOperator().add(IsTrueOperatorType);

        final OperatorType IsFalseOperatorType = new OperatorType();
        IsFalseOperatorType.setId("is_false");
        IsFalseOperatorType.setLabel("No");
        booleanOperators.getOperator().add(IsFalseOperatorType);

        booleanOperators.setDefaultId("is_true");
        typeBoolean.setOperators(booleanOperators);
        types.getType().add(typeBoolean);

        final TypeType typeString = new TypeType();
        typeString.setId("string");
        final OperatorsType stringOperators = new OperatorsType();

        final OperatorType stingEqualOperatorType = new OperatorType();
        stingEqualOperatorType.setId("equal");
        stingEqualOperatorType.setLabel("=");
        stingEqualOperatorType.setDescription("Equals");
        stringOperators.getOperator().add(stingEqualOperatorType);

        final OperatorType stringContainsOperatorType = new OperatorType();
        stringContainsOperatorType.setId("contains");
        stringContainsOperatorType.setLabel("Contains");
        stringOperators.getOperator().add(stringContainsOperatorType);

        final OperatorType stingNotEqualOperatorType = new OperatorType();
        stingNotEqualOperatorType.setId("not_equal");
        stingNotEqualOperatorType.setLabel("&ne;");
        stingNotEqualOperatorType.setDescription("Does not equal");
        stringOperators.getOperator().add(stingNotEqualOperatorType);

        // For strings the default is "contains", the second operator in the list, not the first
        // one ("equal").
        stringOperators.setDefaultId("contains");
        typeString.setOperators(stringOperators);
        types.getType().add(typeString);

        final TypeType typeEnum = new TypeType();
        typeEnum.setId("enum");
        final OperatorsType enumOperators = new OperatorsType();
        final OperatorType enumEqualOperatorType = new OperatorType();
        enumEqualOperatorType.setId("equal");
        enumEqualOperatorType.setLabel("=");
        enumEqualOperatorType.setDescription("Equals");
        enumOperators.getOperator().add(enumEqualOperatorType);

        final OperatorType enumNotEqualOperatorType = new OperatorType();
        enumNotEqualOperatorType.setId("not_equal");
        enumNotEqualOperatorType.setLabel("&ne;");
        enumNotEqualOperatorType.setDescription("Does not equal");
        enumOperators.getOperator().add(enumNotEqualOperatorType);

        // Enum offers only equality and inequality, with "equal" as the default.
        enumOperators.setDefaultId("equal");
        typeEnum.setOperators(enumOperators);
        types.getType().add(typeEnum);
        return types;

    }

}
