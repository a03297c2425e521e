/*
 * Declares parsing of HTML from an InputStream or a Reader into an HTMLDocument, either as a whole
 * document or as a fragment, plus extraction of a resource string from content; every method may
 * throw XMLStreamException.
 */
package com.galdalor.portal.foundation.commons.parser;

import com.galdalor.portal.foundation.commons.parser.model.HTMLDocument;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLStreamException;

public interface HTMLParser {

    HTMLDocument processFragment(InputStream pInputStream) throws XMLStreamException;

    HTMLDocument processDocument(InputStream pInputStream) throws XMLStreamException;

    HTMLDocument processDocument(Reader pReader) throws XMLStreamException;

    HTMLDocument processFragment(Reader pReader) throws XMLStreamException;
    
    String extractResourceFromContent(Reader pReader) throws XMLStreamException;

}
