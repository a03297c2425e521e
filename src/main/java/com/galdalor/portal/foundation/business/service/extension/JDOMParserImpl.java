/*
 * Parses XML from an input stream into a JDOM document, searches it for elements by tag name and
 * optional namespace, and turns matched elements into attribute maps. The stream-based getElements
 * parses through getDocument, builds a Namespace only when a URI is given, and hands the root
 * element to the recursive search. The element-based overloads skip parsing and go straight to
 * that search. getPropertiesList sits on top of the search and flattens attributes through
 * getElementAsMap. Every parse uses a new SAXBuilder from createSAXBuilder, so calls share no
 * parser state.
 */
package com.galdalor.portal.foundation.business.service.extension;

import com.galdalor.portal.foundation.business.service.JDOMParser;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean named jdomParser; the class holds no fields, so calls share no
 * state.
 */
@Service("jdomParser")
public class JDOMParserImpl implements JDOMParser {

    @Override
    public Document getDocument(InputStream pIs) {

        Document document;
        // Both I/O failures and JDOM parse errors are rethrown as the unchecked
        // FoundationRuntimeException carrying only the original message, so callers need no
        // checked-exception handling.
        try {
            SAXBuilder builder = createSAXBuilder();
            document = builder.build(pIs);
        } catch (IOException ioe) {
            throw new FoundationRuntimeException(ioe.getMessage());
        } catch (JDOMException fde) {
            throw new FoundationRuntimeException(fde.getMessage());
        }

        return document;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Element> getElements(InputStream pIs, String pTagName, String pPrefix, String pNamespace) {

        Document document = this.getDocument(pIs);

        Namespace namespace = null;
        // Without a URI the namespace stays null and is passed on as is; a prefix given on its own
        // is ignored.
        if (pNamespace != null) {

            namespace = Namespace.getNamespace(pPrefix, pNamespace);
        }

        Element rootElement = document.getRootElement();
        return this.getElements(pTagName, rootElement, namespace);
    }

    @SuppressWarnings("unchecked")
	@Override
    public List<Element> getElements(Element pElement, String pTagName, String pPrefix, String pNamespace) {

        Namespace namespace = null;
        if (pNamespace != null) {

            namespace = Namespace.getNamespace(pPrefix, pNamespace);
        }

        return this.getElements(pTagName, pElement, namespace);
    }

    /**
     * Searches the direct children of pElement first; if none match, it recurses into each child
     * element in order and returns the first branch's non-null result. Returns null, not an empty
     * list, when nothing matches.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Element> getElements(String pTagName, Element pElement, Namespace pNamespace) {

        List<Element> result = this.getChildElements(pElement, pTagName, pNamespace);
        if (result == null) {

            // Each child element is searched in turn, so the recursion goes one level down at a
            // time.
            Iterator<Element> element = pElement.getChildren().iterator();
            if (element != null) {

                while (element.hasNext()) {

                    Object child = element.next();
                    if (child instanceof Element) {

                        Element childElement = (Element) child;
                        // Example: a root whose children A and B each hold an x element has no
                        // direct x, so the search recurses into A first and returns A's
                        // one-element list; B's x is never reached or merged in.
                        List<Element> found = this.getElements(pTagName, childElement, pNamespace);
                        if (found != null) {

                            return found;
                        }
                    }
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private List<Element> getChildElements(Element pElement, String pTagName, Namespace pNamespace) {

        // Stays null when pElement is null or no child matches, and the recursive search relies on
        // null rather than an empty list to decide to go one level deeper.
        List<Element> result = null;
        if (pElement != null) {

            List elements = pElement.getChildren(pTagName, pNamespace);
            if (elements != null && !elements.isEmpty()) {

                result = new ArrayList<Element>();
                for (Object child : elements) {

                    if (child instanceof Element) {

                        Element childElement = (Element) child;
                            result.add(childElement);
                    }
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, String>> getPropertiesList(Element pElement, String pTagName, String pPrefix, String pNamespace) {

        List<Element> elements = this.getElements(pElement, pTagName, pPrefix, pNamespace);
        // The list is always created, so it is empty rather than null when the search finds
        // nothing.
        List<Map<String, String>> propertiesList = new ArrayList<Map<String, String>>();
        if (elements != null) {
            for (Element element : elements) {
                List children = element.getChildren();

                // A matched element with child elements contributes one map per child, built from
                // that child's attributes, while a leaf contributes one map of its own attributes.
                // Example: a group holding two p elements with k="v" and k="w" yields [{k=v},
                // {k=w}], while a childless item with a="1" yields [{a=1}].
                if (children != null && !children.isEmpty()) {

                    for (Object child : children) {

                        if (child instanceof Element) {

                            Element childChildElement = (Element) child;
                            Map<String, String> properties = this.getElementAsMap(childChildElement);
                            propertiesList.add(properties);
                        }
                    }

                } else {

                    Map<String, String> properties = this.getElementAsMap(element);
                    propertiesList.add(properties);
                }
            }
        }

        return propertiesList;
    }

    private Map<String, String> getElementAsMap(Element pElement) {

        Map<String, String> properties = new HashMap<String, String>();
        for (Object attrObject : pElement.getAttributes()) {

            if (attrObject instanceof Attribute) {

                Attribute attribute = (Attribute) attrObject;
                // Keys come from getName, which has no prefix, so two attributes with the same
                // local name in different namespaces leave only the one put last.
                properties.put(attribute.getName(), attribute.getValue());
            }
        }

        return properties;
    }

    private SAXBuilder createSAXBuilder() {

        // Turns on namespace processing, reporting of namespace prefix attributes and XInclude
        // handling, and turns off loading of external DTDs when not validating.
        SAXBuilder saxBuilder = new SAXBuilder();
        saxBuilder.setFeature("http://xml.org/sax/features/namespaces", true);
        saxBuilder.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        saxBuilder.setFeature("http://apache.org/xml/features/xinclude", true);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // do not resolve external entities
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        return saxBuilder;
    }
}
