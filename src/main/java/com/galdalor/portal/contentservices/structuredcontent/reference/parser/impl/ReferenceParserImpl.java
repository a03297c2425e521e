package com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl;

import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryContextAware;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParseResult;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParser;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParserSettings;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParserStrategy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * JSON Instance parser which looks for references in a JSON Instance
 * and calls a {@link ReferenceParserStrategy} to parse the references.
 * 
 */
public final class ReferenceParserImpl implements ReferenceParser,
        RepositoryContextAware<RepositoryHelperContext> {

    /** The JSON instance on which references will be searched. */
    private final JsonNode instance;

    /**
     * The strategy instance used to parse the references.
     */
    private final ReferenceParserStrategy parserStrategy;

    /**
     * The settings used to configure this parser.
     */
    private final ReferenceParserSettings parserSettings;

    /**
     * The parser report.
     */
    private final WritableReferenceParserReport parserReport;

    /**
     * The repository helper context.
     */
    private RepositoryHelperContext context;

    /**
     * References found in an object.
     */
    private int referencesFound = 0;

    /**
     * Reference parser factory method.
     * 
     * @param instance
     *            the JSON instance to parse.
     * @param parserStrategy
     *            the strategy which will be used to parse the references.
     * @param parserStrategySettings
     *            the settings used by the strategy.
     * @param parserReport
     *            the {@link WritableReferenceParserReport}
     * @param repositoryHelper
     *            the repository helper context
     * @return a reference parser
     * @throws CmisInvalidArgumentException
     *             if no parser strategy is provided.
     */
    public static final ReferenceParser createParser(
            final JsonNode instance,
            final ReferenceParserStrategy parserStrategy,
            final ReferenceParserSettings parserStrategySettings,
            final WritableReferenceParserReport parserReport,
            final RepositoryHelperContext repositoryHelper) {
        // The strategy is checked here, not in the constructor, because every parse step calls it;
        // a missing strategy would otherwise surface later as a NullPointerException.
        if (parserStrategy == null) {
            throw new CmisInvalidArgumentException(
                    "Cannot parse references. Parser strategy is missing.");
        }
        // The settings, report and context are not checked here: the report may be null, but
        // parseReferences reads the settings whenever a step throws, so null settings turn any
        // parse failure into a NullPointerException.
        return new ReferenceParserImpl(instance, parserStrategy,
                parserStrategySettings, parserReport, repositoryHelper);
    }

    /**
     * @inheritDoc
     */
    @Override
    public WritableReferenceParserReport parseReferences() {
        // Only an object root is accepted, although nested arrays are walked; an array or scalar
        // at the top level is rejected before the strategy is told parsing has started.
        if (instance == null) {
            throw new CmisInvalidArgumentException(
                    "Cannot parse instance. JSON instance is missing.");
        } else if (!instance.isObject()) {
            throw new CmisInvalidArgumentException(
                    "Cannot parse instance. JSON instance must be a valid object.");
        }
        try {
            // Order matters: the strategy is prepared first, then the whole tree is walked, then
            // it is notified of completion, and only then is the count written to the report.
            parserStrategy.beforeParsingStarts(instance, parserSettings,
                    parserReport);
            searchObjectReferences(instance);
            parserStrategy.afterParsingComplete(parserReport);
            if (parserReport != null) {
                // The count is recorded only when the walk and afterParsingComplete both finish;
                // if either throws and errors are tolerated, the report gets the error but no
                // processed count.
                parserReport.setReferencesProcessed(referencesFound);
            }
        } catch (RuntimeException e) {
            // Errors already swallowed per reference in parseReference never reach this point, so
            // this catch mainly sees failures from the before/after hooks or the traversal itself.
            if (!parserSettings.continueOnParseError()) {
                throw e;
            }
            if (parserReport != null) {
                parserReport.addError(e);
            }
        }
        // Reset on every exit that returns, so calling parseReferences again on the same instance
        // does not add to the previous count; when an error is rethrown the counter is left as it
        // was.
        this.referencesFound = 0;
        return parserReport;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setRepositoryContext(final RepositoryHelperContext context) {
        this.context = context;
    }

    /**
     * @inheritDoc
     */
    @Override
    public RepositoryHelperContext context() {
        return this.context;
    }

    /**
     * Private constructor.
     * 
     * @param instance
     *            the object which defines the content.
     * @param parserStrategy
     *            the {@link ReferenceParserStrategy} implementation used to
     *            parse references found in the object instance.
     * @param parserStrategySettings
     *            the settings passed to the strategy.
     * @param parserReport
     *            the report for this parser
     * @param repositoryHelper
     *            the repository helper
     */
    private ReferenceParserImpl(final JsonNode instance,
            final ReferenceParserStrategy parserStrategy,
            final ReferenceParserSettings parserStrategySettings,
            final WritableReferenceParserReport parserReport,
            final RepositoryHelperContext repositoryHelper) {
        this.instance = instance;
        this.parserStrategy = parserStrategy;
        this.parserSettings = parserStrategySettings;
        this.parserReport = parserReport;
        this.context = repositoryHelper;
    }

    /**
     * Search for references in a node. The node maybe an object or an array,
     * otherwise, nothing will be done.
     * 
     * @param node
     *            the object which defines the content.
     */
    private void searchObjectReferences(JsonNode node) {
        // Scalar values are ignored here; they are only inspected as possible references by the
        // caller, which has the parent and key or index needed to rewrite them.
        if (node.isArray()) {
            searchObjectReferencesInArray((ArrayNode) node);
        } else if (node.isObject()) {
            searchObjectReferencesInObject((ObjectNode) node);
        }
    }

    /**
     * Search for references in an array.
     * 
     * @param parentArray
     */
    private void searchObjectReferencesInArray(final ArrayNode parentArray) {
        final Iterator<JsonNode> elements = parentArray.elements();
        // Starts at -1 so the first increment yields index 0, keeping elementIndex aligned with
        // the iterator position, e.g. the third element gets index 2.
        int elementIndex = -1;
        // Loop elements
        while (elements.hasNext()) {
            final JsonNode element = elements.next();
            elementIndex++;
            // The reference test runs before the container test, so a node the strategy treats as
            // a reference is never descended into even if it is an object or array.
            if (parserStrategy.isReference(element)) {
                parseReference(null, null, parentArray, elementIndex,
                        parentArray.get(elementIndex).textValue());
            } else if (element.isContainerNode()) {
                // Cope with array and object types
                // by doing a nested search
                searchObjectReferences(element);
            }
        }

    }

    /**
     * Search for references in an object.
     * 
     * @param parentObject
     */
    private void searchObjectReferencesInObject(final ObjectNode parentObject) {
        // Iterate fields
        final Iterator<Map.Entry<String, JsonNode>> fields = parentObject
                .fields();

        JsonNode childNode;
        while (fields.hasNext()) {
            // Move to the next field
            final Map.Entry<String, JsonNode> field = fields.next();

            // Get the field value
            childNode = field.getValue();

            // Parse potential references
            if (parserStrategy.isReference(childNode)) {
                // The index 0 is a placeholder; for object fields only the parent and key identify
                // the location, and parseReference dispatches on parentObject being non-null.
                parseReference(parentObject, field.getKey(), null, 0,
                        childNode.textValue());
            } else if (childNode.isContainerNode()) {
                // Cope with array and object types
                // by doing a nested search
                searchObjectReferences(childNode);
            }
        }
    }

    /**
     * Apply the strategy and update the report.
     * 
     * @param parentObject
     *            the object holding the reference, or null for an array
     * @param fieldKey
     *            the field name of the reference
     * @param arrayNode
     *            the array holding the reference
     * @param arrayElementIndex
     *            the index of the reference in the array
     * @param reference
     *            the value of the reference
     * @return the generated parse result artifact
     */
    private ReferenceParseResult<?> parseReference(
            final ObjectNode parentObject, final String fieldKey,
            final ArrayNode arrayNode, final int arrayElementIndex,
            final String reference) {

        ReferenceParseResult<?> referenceParseResult = null;
        try {
            // A null parent selects the array form; the object form is used otherwise regardless
            // of arrayNode.
            if (parentObject == null) {
                // The reference is stored in an array
                referenceParseResult = parserStrategy.parseReference(arrayNode,
                        arrayElementIndex, reference, this.context
                                .getReferenceHelper()
                                .checkReferenceType(reference), parserReport);
            } else {
                // The reference is associated to an object
                referenceParseResult = parserStrategy.parseReference(
                        parentObject, fieldKey, reference, this.context
                                .getReferenceHelper()
                                .checkReferenceType(reference), parserReport);
            }
            if (referenceParseResult == null) {
                // A null result is treated like any strategy failure, so it is either rethrown or
                // recorded in the report according to continueOnParseError.
                throw new CmisRuntimeException(
                        "Parser strategy implementation did not return reference conversion info.");
            }
            // Only successful conversions are counted, so referencesProcessed excludes references
            // whose parsing failed and was tolerated.
            referencesFound++;
        } catch (RuntimeException e) {
            if (!parserSettings.continueOnParseError()) {
                throw e;
            } else if (parserReport != null) {
                parserReport.addError(e);
            }
        }
        // Null when the parse failed and the error was tolerated.
        return referenceParseResult;
    }
}
