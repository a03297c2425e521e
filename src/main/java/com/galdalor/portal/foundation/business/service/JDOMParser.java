package com.galdalor.portal.foundation.business.service;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Class to parse a file with JDOM.
 *
 */
public interface JDOMParser {

    /**
     * Parses the file to a Document.
     *
     * @param fileContents the document's single file
     * @return the parsed document
     */
    Document getDocument(final InputStream fileContents);

    /**
     * Gets the list of elements.
     *
     * @param contents the document contents
     * @param childTag the child tag
     * @param namespacePrefix the namespace prefix
     * @param namespaceUri the namespace uri
     * @return the elements
     */
    List<Element> getElements(final InputStream contents, String childTag, String namespacePrefix, String namespaceUri);

    /**
     * Gets the list of elements.
     * @param root the children of the root element
     * @param childTag the child tag
     * @param namespacePrefix the namespace prefix
     * @param namespaceUri the namespace uri
     * @return the elements
     */
    List<Element> getElements(final Element root, String childTag, String namespacePrefix, String namespaceUri);


    /**
     * Gets the elements from the input root.
     *
     * @param childTag the child tag
     * @param root the parameter's root element object
     * @param namespace the namespace of input
     * @return the elements
     */
    List<Element> getElements(String childTag, final Element root, Namespace namespace);

    /**
     * Gets the list of properties of an element.
     *
     * @param contents the document contents
     * @param childTag the element's tag
     * @param namespacePrefix the namespace prefix
     * @param namespaceUri the namespace uri
     * @return the elements
     */
    List<Map<String, String>> getPropertiesList(final Element contents, String childTag, String namespacePrefix,
        String namespaceUri);

}
