package com.galdalor.portal.foundation.commons.parser.impl;

import com.galdalor.portal.foundation.commons.parser.HTMLParser;
import com.galdalor.portal.foundation.commons.parser.filter.BbResourcesFilter;
import com.galdalor.portal.foundation.commons.parser.filter.BodyResourceFilter;
import com.galdalor.portal.foundation.commons.parser.filter.GIncludeFilter;
import com.galdalor.portal.foundation.commons.parser.filter.GModelFilter;
import com.galdalor.portal.foundation.commons.parser.filter.GPlaceholderFilter;
import com.galdalor.portal.foundation.commons.parser.filter.HeaderResourceFilter;
import com.galdalor.portal.foundation.commons.parser.filter.SelfClosingTagsFilter;
import com.galdalor.portal.foundation.commons.parser.model.Content;
import com.galdalor.portal.foundation.commons.parser.model.ContentType;
import com.galdalor.portal.foundation.commons.parser.model.DynamicContent;
import com.galdalor.portal.foundation.commons.parser.model.HTMLBody;
import com.galdalor.portal.foundation.commons.parser.model.HTMLDocument;
import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;
import com.galdalor.portal.foundation.commons.parser.model.Resource;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.springframework.util.StringUtils;

/**
 * An implementation of {@link HTMLParser} using the {@link XMLInputFactory}.
 * The approach taken is to capture those portions of the content that are interesting
 * and abstract away its serialization. Contents that are not interesting and do not
 * have embedded snippets of interesting content (e.g. styles, most tags, ...) are
 * accumulated in a buffer for later rendering.
 */
public class HTMLStaxStreamParserImpl implements HTMLParser {

    /**
     * Each filter decides which elements get pulled out of the serialized stream; all are built
     * fresh per parser instance and only read afterwards.
     */
    private final HeaderResourceFilter headerResourceFilter;
    private final BodyResourceFilter bodyResourceFilter;
    private final GIncludeFilter gIncludeFilter;
    private final GModelFilter gModelFilter;
    private final GPlaceholderFilter gPlaceholderFilter;
    private final SelfClosingTagsFilter selfClosingTagsFilter;
    private final BbResourcesFilter bbResourcesFilter;

    private final XMLInputFactory xmlInputFactory;

    public HTMLStaxStreamParserImpl() {
        headerResourceFilter = new HeaderResourceFilter();
        bodyResourceFilter = new BodyResourceFilter();
        gIncludeFilter = new GIncludeFilter();
        gModelFilter = new GModelFilter();
        gPlaceholderFilter = new GPlaceholderFilter();
        selfClosingTagsFilter = new SelfClosingTagsFilter();
        bbResourcesFilter = new BbResourcesFilter();
        xmlInputFactory = XMLInputFactory.newInstance();
        initXmlInputFactory();
    }

    /**
     * Construct by passing an instance of the {@link XMLInputFactory} that should be used
     * to navigate the input document.
     *
     * @param pXmlInputFactory the xml input factory to use.
     */
    public HTMLStaxStreamParserImpl(final XMLInputFactory pXmlInputFactory) {
        headerResourceFilter = new HeaderResourceFilter();
        bodyResourceFilter = new BodyResourceFilter();
        gIncludeFilter = new GIncludeFilter();
        gModelFilter = new GModelFilter();
        gPlaceholderFilter = new GPlaceholderFilter();
        selfClosingTagsFilter = new SelfClosingTagsFilter();
        bbResourcesFilter = new BbResourcesFilter();
        xmlInputFactory = pXmlInputFactory;
        initXmlInputFactory();
    }

    /**
     * Applied to whatever factory is used, including a caller-supplied one, so that factory is
     * changed in place. With no DTD support and no entity replacement, references such as &nbsp;
     * come through as ENTITY_REFERENCE events and are written back verbatim instead of failing as
     * undeclared.
     */
    private void initXmlInputFactory() {
        xmlInputFactory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
        // Namespace awareness is off, so a tag like g:include arrives with the prefix as part of
        // its name, and QName comparisons against QualifiedName constants depend on that.
        xmlInputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
    }

    @Override
    public HTMLDocument processDocument(final InputStream inputStream) throws XMLStreamException {
        XMLStreamReader pXmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);
        return processDocument(pXmlStreamReader);
    }

    @Override
    public HTMLDocument processDocument(Reader reader) throws XMLStreamException {
        XMLStreamReader pXmlStreamReader = xmlInputFactory.createXMLStreamReader(reader);
        return processDocument(pXmlStreamReader);
    }

    @Override
    public HTMLDocument processFragment(final InputStream inputStream) throws XMLStreamException {
        XMLStreamReader pXmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);
        return processFragment(pXmlStreamReader);
    }

    @Override
    public HTMLDocument processFragment(Reader reader) throws XMLStreamException {
        XMLStreamReader pXmlStreamReader = xmlInputFactory.createXMLStreamReader(reader);
        return processFragment(pXmlStreamReader);
    }


    /**
     * Accumulate the XMLStream start tag in the parameter pXmlBuilder.
     *
     * @param pXmlStreamReader the current reader positioned on a START event
     * @param pXmlBuilder      the target to manage the accumulate of the xml serialization
     */
    private void processStart(final XMLStreamReader pXmlStreamReader,
                              final StringBuilder pXmlBuilder) {
        pXmlBuilder.append('<');

        String prefix = pXmlStreamReader.getPrefix();
        if (StringUtils.hasText(prefix)) {
            pXmlBuilder.append(prefix).append(':');
        }
        pXmlBuilder.append(pXmlStreamReader.getLocalName());
        processAttributes(pXmlStreamReader, pXmlBuilder);
        // Self-closing tags are written as " />" here and get no end tag in processEnd; the two
        // methods must use the same filter or the output gets unbalanced tags.
        if (selfClosingTagsFilter.accept(pXmlStreamReader)) {
            pXmlBuilder.append(" />");
        } else {
            pXmlBuilder.append('>');
        }
    }

    /**
     * Accumulate the XMLStream text in the parameter pXmlBuilder.
     *
     * @param pXmlStreamReader the current reader positioned at some CHARACTER data
     * @param pXmlBuilder      the target to manage the accumulate of the xml serialization
     */
    private void processContent(final XMLStreamReader pXmlStreamReader,
                                final StringBuilder pXmlBuilder) {

        pXmlBuilder.append(escapeMarkup(pXmlStreamReader.getText()));
    }

    /**
     * Re-escape decoded text so it is written back as text rather than markup.
     */
    private static String escapeMarkup(final String pText) {
        StringBuilder escaped = new StringBuilder(pText.length());
        for (char c : pText.toCharArray()) {
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Serialize the reference from the parameter pXmlStreamReader to the parameter pXmlBuilder.
     *
     * @param pXmlStreamReader The current reader positioned at an ENTITY_REFERENCE
     * @param pXmlBuilder      where we're going to accumulate the output.
     */
    private void processEntityReference(XMLStreamReader pXmlStreamReader,
                                        StringBuilder pXmlBuilder) {
        // Only named references are rebuilt; the entity text is never expanded.
        pXmlBuilder.append("&").append(pXmlStreamReader.getLocalName()).append(";");
    }

    /**
     * Serialize the comment from the parameter pXmlStreamReader to the parameter pXmlBuilder.
     *
     * @param pXmlStreamReader The current reader positioned at an COMMENT
     * @param pXmlBuilder      where we're going to accumulate the output.
     */
    private void processComment(XMLStreamReader pXmlStreamReader, StringBuilder pXmlBuilder) {
        pXmlBuilder.append("<!--");
        pXmlBuilder.append(pXmlStreamReader.getText()).append("-->");
    }

    /**
     * convenience method to serialize the comment and wrap in a {@link Content} instance.
     */
    private Content processCommentAsContent(XMLStreamReader pXmlStreamReader,
                                            StringBuilder pXmlBuilder) {
        // The comment is appended to the caller's builder, so whatever text is already in it
        // becomes part of this content; callers flush the builder first to keep it empty.
        DynamicContent comment = new DynamicContent();
        comment.setContentType(ContentType.COMMENT);
        processComment(pXmlStreamReader, pXmlBuilder);
        comment.setContent(pXmlBuilder.toString());
        return comment;
    }

    /**
     * Accumulate the XMLStream end tag in the parameter pXmlBuilder.
     *
     * @param pXmlStreamReader the current reader positioned on an END event
     * @param pXmlBuilder      the target to accumulate the xml serialization
     */
    private void processEnd(final XMLStreamReader pXmlStreamReader,
                            final StringBuilder pXmlBuilder) {

        if (!selfClosingTagsFilter.accept(pXmlStreamReader)) {
            pXmlBuilder.append("</");
            String prefix = pXmlStreamReader.getPrefix();
            if (prefix != null && prefix.length() > 0) {
                pXmlBuilder.append(prefix).append(':');
            }
            pXmlBuilder.append(pXmlStreamReader.getLocalName()).append('>');
        }
    }

    /**
     * Copy the attributes to the parameter pXmlBuilder.
     */
    private void processAttributes(final XMLStreamReader pXmlStreamReader,
                                   final StringBuilder pXmlBuilder) {
        // Attribute values are escaped and written between double quotes, and the
        // prefix is dropped because only the local name is used.
        for (int index = 0; index < pXmlStreamReader.getAttributeCount(); index++) {
            // attributes without a value are skipped
            if (pXmlStreamReader.getAttributeValue(index) != null) {
                pXmlBuilder.append(' ')
                        .append(pXmlStreamReader.getAttributeLocalName(index)).append("=\"")
                        .append(escapeMarkup(pXmlStreamReader.getAttributeValue(index))).append("\"");
            }
        }
    }

    /**
     * This processes the body of the resource element that has already been processed.
     *
     * @param pXmlStreamReader the current reader positioned on the to be processed resource
     * @param pEventType       the current even of the pXmlStreamReader
     * @param pXmlBuilder      the xml builder with accumulated resource content
     * @return the filled up resource object
     * @throws javax.xml.stream.XMLStreamException
     */
    private Resource processResource(final XMLStreamReader pXmlStreamReader,
                                     final QName qName, int pEventType,
                                     final StringBuilder pXmlBuilder)
            throws XMLStreamException {
        // Entered while positioned on the resource's own start tag, so the first pass of the loop
        // takes its attributes and type rather than serializing it. Only inner markup and text go
        // into the builder, which the caller hands in already empty.
        Resource resource = new Resource();
        // the resource ends with the end tag matching qName
        while (pXmlStreamReader.hasNext()) {
            if (pEventType == XMLStreamReader.START_ELEMENT) {
                if (qName.equals(pXmlStreamReader.getName())) {
                    Map<String, String> attributes = processTagAttributes(pXmlStreamReader);
                    resource.setAttributes(attributes);
                    resource.setResourceType(pXmlStreamReader.getLocalName());
                } else { // some other element within the resource
                    processStart(pXmlStreamReader, pXmlBuilder);
                }
            } else if (pEventType == XMLStreamReader.COMMENT) {
                processComment(pXmlStreamReader, pXmlBuilder);
            } else if (pEventType == XMLStreamReader.CHARACTERS) {
                if (!pXmlStreamReader.isWhiteSpace()) {
                    pXmlBuilder.append(pXmlStreamReader.getText());
                }
            } else if (pEventType == XMLStreamReader.CDATA) {
                pXmlBuilder.append(pXmlStreamReader.getText());
            } else if (pEventType == XMLStreamReader.ENTITY_REFERENCE) {
                processEntityReference(pXmlStreamReader, pXmlBuilder);
            } else if (pEventType == XMLStreamReader.END_ELEMENT) {
                // A nested element with the same name as the resource would end the resource early
                // at its end tag.
                if (qName.equals(pXmlStreamReader.getName())) {
                    break;
                } else {
                    processEnd(pXmlStreamReader, pXmlBuilder);
                }
            } else if (pEventType == XMLStreamReader.END_DOCUMENT) {
                // no closing tag before the end of the document; bail out too
                break;
            }

            // The loop advances at its end, not its start, because the first event was already
            // read by the caller.
            pEventType = pXmlStreamReader.next();
        }
        // Content is an empty string when the resource has no body, as with a script tag that only
        // has a src.
        resource.setContent(pXmlBuilder.toString());
        return resource;
    }

    /**
     * This processes an element without text content and with attributes, e.g.
     * a closed element:
     * <pre>
     *     &lt;g:include resource-type="jcr" uri="..."/&gt;
     * </pre>
     * or decl element:
     * <pre>
     *     &lt;g:include resource-type="uri" uri="..." &lt;param .../&gt; &lt;/g:include&gt;
     * </pre>
     * Technically this also supports the element with text between it's start and close
     * tag, but we don't have a use case for that where the text needs to be processed
     * as a child. 
     *
     * @param pXmlStreamReader the current reader positioned on the included resource
     * @return the dynamic content
     * @throws XMLStreamException when an error occurs in the parsing of the xml
     */
    private DynamicContent processDynamicContent(final XMLStreamReader pXmlStreamReader,
                                                 final ContentType pContentType)
            throws XMLStreamException {
        // Attributes must be read before the child elements, because processChildElements moves
        // the reader past the start tag.
        DynamicContent dynamicContent = new DynamicContent();
        dynamicContent.setContentType(pContentType);
        dynamicContent.setAttributes(processTagAttributes(pXmlStreamReader));
        dynamicContent.setParameters(processChildElements(pXmlStreamReader, pXmlStreamReader.getName()));

        return dynamicContent;
    }

    /**
     * Process resources and xml content within the header element of the document.
     *
     * @param pXmlStreamReader the current reader
     * @return the filled up HTMLDocument
     * @throws XMLStreamException when an error occurs in the parsing of the xml
     */
    private HTMLDocument processRootHeadResources(final XMLStreamReader pXmlStreamReader)
            throws XMLStreamException {
        // Returns a document whose resources hold, in document order, plain markup chunks,
        // extracted resources and comments. Each resource or comment flushes the markup gathered
        // before it, so the order is kept.
        List<Content> resources = new ArrayList<>();
        HTMLDocument htmlDocument = new HTMLDocument();
        StringBuilder xmlBuilder = new StringBuilder("");
        int eventType;
        while (pXmlStreamReader.hasNext()) {
            // Whitespace-only text is dropped here as in the body, so the spacing between tags is
            // not reproduced.
            eventType = pXmlStreamReader.next();
            if (eventType == XMLStreamReader.START_ELEMENT) {
                if (headerResourceFilter.accept(pXmlStreamReader)) {
                    // Save the xml before adding the resource
                    xmlBuilder = addContentToHeader(resources, xmlBuilder);
                    Resource resource = processResource(pXmlStreamReader, pXmlStreamReader.getName(), eventType, xmlBuilder);
                    resources.add(resource);
                    xmlBuilder = new StringBuilder("");
                } else {
                    processStart(pXmlStreamReader, xmlBuilder);
                }
            } else if (eventType == XMLStreamReader.COMMENT) {
                xmlBuilder = addContentToHeader(resources, xmlBuilder);
                resources.add(processCommentAsContent(pXmlStreamReader, xmlBuilder));
                xmlBuilder = new StringBuilder("");
            } else if (eventType == XMLStreamReader.CHARACTERS) {
                if (!pXmlStreamReader.isWhiteSpace()) {
                    processContent(pXmlStreamReader, xmlBuilder);
                }
            } else if (eventType == XMLStreamReader.ENTITY_REFERENCE) {
                processEntityReference(pXmlStreamReader, xmlBuilder);
            } else if (eventType == XMLStreamReader.END_ELEMENT) {
                if (QualifiedName.HEAD.equals(pXmlStreamReader.getName())) {
                    break;
                } else {
                    processEnd(pXmlStreamReader, xmlBuilder);
                }
            } else if (eventType == XMLStreamReader.END_DOCUMENT) {
                // no closing head tag before the end of the document; bail out too
                break;
            }

        }
        // This flushes any markup left after the last resource; the returned builder is ignored
        // because nothing else is appended.
        addContentToHeader(resources, xmlBuilder);
        htmlDocument.setResources(resources);
        return htmlDocument;
    }

    private Map<String, String> processTagAttributes(final XMLStreamReader pXmlStreamReader) {
        // Sort the attributes. This puts the sorted list in the model of the document.
        Map<String, String> bodyAttributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int index = 0; index < pXmlStreamReader.getAttributeCount(); index++) {
            // attributes without a value are skipped
            if (pXmlStreamReader.getAttributeValue(index) != null) {
                bodyAttributes.put(pXmlStreamReader.getAttributeLocalName(index),
                        pXmlStreamReader.getAttributeValue(index));
            }
        }
        return bodyAttributes;
    }

    /**
     * @param rootPath         which is the element tag name containing the fields. The child elements are combined
     *                         into a dynamic content.
     */
    private Map<String, List<Map<String, String>>> processChildElements(final XMLStreamReader pXmlStreamReader,
                    final QName rootPath) throws XMLStreamException {
        // collects the attributes of the child elements, grouped by their local name
        Map<String, List<Map<String, String>>> childElements = new HashMap<String, List<Map<String, String>>>();
        // Only child elements are recorded; text, comments and nesting depth are ignored, so
        // grandchildren show up at the same level as direct children.
        int eventType;
        while (pXmlStreamReader.hasNext()) {
            eventType = pXmlStreamReader.next();
            if (eventType == XMLStreamReader.START_ELEMENT) {
                Map<String, String> tagAttributes = processTagAttributes(pXmlStreamReader);
                List<Map<String, String>> childElement = childElements.get(pXmlStreamReader.getLocalName());
                if(childElement == null) {
                    childElement = new ArrayList<Map<String, String>>();
                    childElements.put(pXmlStreamReader.getLocalName(), childElement);
                }
                childElement.add(tagAttributes);
            } else if (eventType == XMLStreamReader.END_ELEMENT) {
                // The first end tag matching rootPath stops the scan, so a nested element with the
                // same name ends the dynamic content early.
                if(rootPath.equals(pXmlStreamReader.getName())){
                    // if we are the end and the last "root"
                    break;
                }
                // else we ignore it.
            } else if (eventType == XMLStreamReader.END_DOCUMENT) {
                break;
            }
        }

        return childElements;
    }

    /**
     * Called with the reader just past the body's (or fragment root's) start tag; it reads up to
     * the matching BODY end tag or the end of the document.
     */
    private HTMLBody processBody(final XMLStreamReader pXmlStreamReader)
            throws XMLStreamException {

        HTMLBody htmlBody = new HTMLBody();
        StringBuilder xmlBuilder = new StringBuilder("");
        int eventType;
        while (pXmlStreamReader.hasNext()) {
            // Check order matters: an element that more than one filter accepts is handled by the
            // first matching branch.
            eventType = pXmlStreamReader.next();
            if (eventType == XMLStreamReader.START_ELEMENT) {
                // Save the xml that we have rendered so far
                if (gIncludeFilter.accept(pXmlStreamReader)) {
                    xmlBuilder = addContentToBody(htmlBody, xmlBuilder);
                    DynamicContent jcrDynamicContent =
                            processDynamicContent(pXmlStreamReader, ContentType.GINCLUDE);
                    htmlBody.addContent(jcrDynamicContent);
                    xmlBuilder = new StringBuilder("");
                } else if (gModelFilter.accept(pXmlStreamReader)) {
                    xmlBuilder = addContentToBody(htmlBody, xmlBuilder);

                    DynamicContent jcrDynamicContent =
                            processDynamicContent(pXmlStreamReader, ContentType.GMODEL);
                    htmlBody.addContent(jcrDynamicContent);
                    xmlBuilder = new StringBuilder("");
                } else if (gPlaceholderFilter.accept(pXmlStreamReader)) {
                    xmlBuilder = addContentToBody(htmlBody, xmlBuilder);

                    DynamicContent jcrDynamicContent =
                            processDynamicContent(pXmlStreamReader, ContentType.GPLACEHOLDER);
                    htmlBody.addContent(jcrDynamicContent);
                    xmlBuilder = new StringBuilder("");
                } else if (bodyResourceFilter.accept(pXmlStreamReader)) {
                    xmlBuilder = addContentToBody(htmlBody, xmlBuilder);
                    Resource resource = processResource(pXmlStreamReader, pXmlStreamReader.getName(), eventType, xmlBuilder);
                    htmlBody.addContent(resource);
                    xmlBuilder = new StringBuilder("");
                } else {
                    processStart(pXmlStreamReader, xmlBuilder);
                }
            } else if (eventType == XMLStreamReader.COMMENT) {
                // We don't change the position in the stream here.
                processComment(pXmlStreamReader, xmlBuilder);
            } else if (eventType == XMLStreamReader.CHARACTERS) {
                if (!pXmlStreamReader.isWhiteSpace()) {
                    processContent(pXmlStreamReader, xmlBuilder);
                }
            } else if (eventType == XMLStreamReader.ENTITY_REFERENCE) {
                processEntityReference(pXmlStreamReader, xmlBuilder);
            } else if (eventType == XMLStreamReader.END_ELEMENT) {
                // For a fragment whose root is not body, the root's end tag falls through to
                // processEnd and is written into the last chunk.
                if (pXmlStreamReader.getName().equals(QualifiedName.BODY)) {
                    break;
                } else {
                    processEnd(pXmlStreamReader, xmlBuilder);
                }
            } else if (eventType == XMLStreamReader.END_DOCUMENT) {
                // no closing body tag before the end of the document; bail out too
                break;
            }
        }
        // the remaining xml content
        addContentToBody(htmlBody, xmlBuilder);
        return htmlBody;
    }

    private StringBuilder addContentToHeader(List<Content> pResources, StringBuilder pXmlBuilder) {
        // An empty builder adds no content, so consecutive dynamic elements yield no empty chunks.
        // The returned builder must replace the caller's, because a flushed one is swapped for a
        // new instance.
        if (!"".equals(pXmlBuilder.toString())) {
            Content content = new Content();
            content.setContent(pXmlBuilder.toString());
            pResources.add(content);

            pXmlBuilder = new StringBuilder("");
        }
        return pXmlBuilder;
    }

    private StringBuilder addContentToBody(HTMLBody pHtmlBody, StringBuilder pXmlBuilder) {
        if (!"".equals(pXmlBuilder.toString())) {
            Content content = new Content();
            content.setContent(pXmlBuilder.toString());
            pHtmlBody.addContent(content);

            pXmlBuilder = new StringBuilder("");
        }
        return pXmlBuilder;
    }

    /**
     * Main entry point for parsing the xml/html of the content.
     * This method will skip the XML declaration, whitespace between tags etc.
     * Once it encounters the HEAD tag it processes the resources
     * along with the header xml/html content.
     * Next it will process html content in the BODY tag.
     */
    private HTMLDocument processDocument(final XMLStreamReader pXmlStreamReader) throws XMLStreamException {
        // Elements other than html, head and body at this level are skipped, along with text
        // between them.
        HTMLDocument htmlDocument = new HTMLDocument();

        try {
            int eventType;
            while (pXmlStreamReader.hasNext()) {
                eventType = pXmlStreamReader.next();
                if (eventType == XMLStreamReader.START_ELEMENT) {
                    if (pXmlStreamReader.getName().equals(QualifiedName.HTML)) {
                        Map<String, String> htmlAttributes = processTagAttributes(pXmlStreamReader);
                        // Process the HTML attributes
                        htmlDocument.setHtmlAttributes(htmlAttributes);
                    } else if (pXmlStreamReader.getName().equals(QualifiedName.HEAD)) {
                        // Process the Head
                        HTMLDocument htmlDoc = processRootHeadResources(pXmlStreamReader);
                        htmlDocument.setResources(htmlDoc.getResources());
                        // add xml doc content to html document.
                        if (htmlDoc.getBody() != null) {
                            // processRootHeadResources never sets a body, so this branch does not
                            // run with the shown code, and getBody() here would be null unless
                            // HTMLDocument sets a default.
                            htmlDocument.getBody().getContents().addAll(htmlDoc.getBody().getContents());
                        }
                    } else if (pXmlStreamReader.getName().equals(QualifiedName.BODY)) {
                        Map<String, String> bodyAttributes = processTagAttributes(pXmlStreamReader);
                        // Process the Body
                        HTMLBody htmlBody = processBody(pXmlStreamReader);
                        // capture body attributes
                        htmlBody.setBodyAttributes(bodyAttributes);
                        htmlDocument.setBody(htmlBody);
                    }
                } else if (eventType == XMLStreamReader.END_DOCUMENT) {
                    // The reader is closed by the finally block on every path; the underlying
                    // stream or Reader stays open and belongs to the caller.
                    return htmlDocument;
                }
            }
        } finally {
            pXmlStreamReader.close();
        }

        return htmlDocument;
    }

    /**
     * Main entry point for parsing xml/html of partial content (e.g. without html, head, body
     * tags). This class expects the content to be wrapped in a single root element (e.g. body),
     * and everything contained in that element will be treated as part of the body of the
     * document.
     * <p>A fragment that contains exactly one element will parse just fine and render correctly as
     * a fragment (e.g. the &lt;?xml?&gt; block will be stripped off)
     * </p>
     */
    private HTMLDocument processFragment(final XMLStreamReader pXmlStreamReader) throws XMLStreamException {
        HTMLDocument htmlDocument = new HTMLDocument();
        // The body is created in advance so head content and the root's contents can be appended
        // to it.
        htmlDocument.setBody(new HTMLBody());

        try {
            int eventType;

            while (pXmlStreamReader.hasNext()) {
                eventType = pXmlStreamReader.next();

                if (eventType == XMLStreamReader.START_ELEMENT) {
                    if (pXmlStreamReader.getName().equals(QualifiedName.HTML)) {
                        Map<String, String> htmlAttributes = processTagAttributes(pXmlStreamReader);
                        // Process the HTML attributes
                        htmlDocument.setHtmlAttributes(htmlAttributes);
                    } else if (pXmlStreamReader.getName().equals(QualifiedName.HEAD)) {
                        // Process the Head
                        HTMLDocument htmlDoc = processRootHeadResources(pXmlStreamReader);
                        htmlDocument.setResources(htmlDoc.getResources());
                        // add xml doc content to html document.
                        if (htmlDoc.getBody() != null) {
                            htmlDocument.getBody().getContents().addAll(htmlDoc.getBody().getContents());
                        }
                    } else if (!pXmlStreamReader.getName().equals(QualifiedName.HTML)) {
                        // we take everything inside the tag of the fragment
                        // and treat it like it is the body. So we normalize to having
                        // body in the structure
                        StringBuilder stringBuilder = new StringBuilder("");
                        processStart(pXmlStreamReader, stringBuilder);
                        // Process anything else as contents for the Body
                        HTMLBody htmlBody = processBody(pXmlStreamReader);
                        htmlDocument.getBody().getContents().add(new Content(stringBuilder.toString()));
                        htmlDocument.getBody().getContents().addAll(htmlBody.getContents());
                    }
                } else if (eventType == XMLStreamReader.END_DOCUMENT) {
                    return htmlDocument;
                }
            }
        } finally {
            pXmlStreamReader.close();
        }

        return htmlDocument;
    }

    @Override
    public String extractResourceFromContent(Reader reader) throws XMLStreamException {

        // The reader is never closed here, unlike in processDocument and processFragment.
        XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(reader);
        StringBuilder builder = new StringBuilder();

        boolean resourcesStarted = false;

        while (xmlStreamReader.hasNext()) {
            int eventType = xmlStreamReader.next();

            if (eventType == XMLStreamReader.START_ELEMENT) {
                // Output starts at the first element accepted by bbResourcesFilter and stops at
                // its end tag. Before that point nothing is copied, not even header resources.
                if (bbResourcesFilter.accept(xmlStreamReader)) {
                    resourcesStarted = true;
                }
                // Only elements the header filter accepts are rebuilt; other tags inside the block
                // are left out, but their text and comments are still copied.
                if (headerResourceFilter.accept(xmlStreamReader) && resourcesStarted) {
                    builder.append("<");
                    builder.append(xmlStreamReader.getLocalName());
                    builder.append(" ");

                    for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
                        builder.append(xmlStreamReader.getAttributeLocalName(i));
                        builder.append("=\"");
                        builder.append(xmlStreamReader.getAttributeValue(i));
                        builder.append("\" ");
                    }

                    // This removes the single trailing space, which comes either from the last
                    // attribute or from the one after the tag name when there are no attributes,
                    // so "<link a=\"1\" " becomes "<link a=\"1\">".
                    builder.deleteCharAt(builder.length() - 1);
                    builder.append(">");
                }
            }

            if (eventType == XMLStreamReader.END_ELEMENT) {
                if (bbResourcesFilter.accept(xmlStreamReader)) {
                    break;
                }
                if (headerResourceFilter.accept(xmlStreamReader) && resourcesStarted) {
                    builder.append("</");
                    builder.append(xmlStreamReader.getLocalName());
                    builder.append(">");
                }
            }

            if (eventType == XMLStreamReader.COMMENT && resourcesStarted) {
                builder.append("<!--");
                builder.append(xmlStreamReader.getText());
                builder.append("-->");
            }

            if (eventType == XMLStreamReader.CHARACTERS && resourcesStarted) {
                builder.append(xmlStreamReader.getText());
            }

        }

        return builder.toString();
    }

}
