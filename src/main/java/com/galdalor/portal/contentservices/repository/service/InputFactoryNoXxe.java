/*
 * Wraps a Woodstox WstxInputFactory and exposes it as a Stax2 XMLInputFactory2, with the wrapped
 * factory's DTD support and external-entity support switched off when the wrapper is constructed.
 * Every method forwards to that single wrapped instance. As a result, each reader this class
 * returns is created by the wrapped factory and carries that factory's configuration at the time
 * of the call. The property, resolver, reporter and event allocator setters all act on the same
 * instance, so a change made through any of them affects readers created afterwards.
 */
package com.galdalor.portal.contentservices.repository.service;

import com.ctc.wstx.cfg.InputConfigFlags;
import com.ctc.wstx.dtd.DTDId;
import com.ctc.wstx.dtd.DTDSubset;
import com.ctc.wstx.sr.ReaderCreator;
import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.util.SymbolTable;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.XMLEventAllocator;
import javax.xml.transform.Source;

import org.codehaus.stax2.XMLEventReader2;
import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;

/**
 * Disables external entity resolution in Woodstox' input factory properties.
 */
public class InputFactoryNoXxe extends XMLInputFactory2 implements ReaderCreator, InputConfigFlags {

	/**
	 * One wrapped factory per wrapper, created before the constructor body runs so that the
	 * constructor can configure it; nothing in this class replaces it.
	 */
	private WstxInputFactory wstxInputFactory = new WstxInputFactory();

	public InputFactoryNoXxe() {
	    // disable external entities (XXE)
		wstxInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// DTD support is switched off in addition to external entities, using the standard StAX
		// property, so DTD declarations are not processed by readers from this factory.
		wstxInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	}

	/**
	 * The three ReaderCreator methods forward DTD cache and symbol table access to the wrapped
	 * factory, so the wrapper uses that factory's caches instead of keeping its own.
	 */
	public DTDSubset findCachedDTD(DTDId id) {
		return wstxInputFactory.findCachedDTD(id);
	}

	public void updateSymbolTable(SymbolTable table) {
		wstxInputFactory.updateSymbolTable(table);
	}

	public void addCachedDTD(DTDId id, DTDSubset dtd) {
		wstxInputFactory.addCachedDTD(id, dtd);
	}

	/**
	 * The URL and File variants return Stax2 reader types, matching the XMLInputFactory2
	 * signatures this class implements.
	 */
	public XMLEventReader2 createXMLEventReader(URL url) throws XMLStreamException {
		return wstxInputFactory.createXMLEventReader(url);
	}

	public XMLEventReader2 createXMLEventReader(File f) throws XMLStreamException {
		return wstxInputFactory.createXMLEventReader(f);
	}

	public XMLStreamReader2 createXMLStreamReader(URL url) throws XMLStreamException {
		return wstxInputFactory.createXMLStreamReader(url);
	}

	public XMLStreamReader2 createXMLStreamReader(File f) throws XMLStreamException {
		return wstxInputFactory.createXMLStreamReader(f);
	}

	/**
	 * The configureFor* presets change the wrapped factory's settings in bulk; they act on the
	 * same instance that the constructor configured.
	 */
	public void configureForXmlConformance() {
		wstxInputFactory.configureForXmlConformance();
	}

	public void configureForConvenience() {
		wstxInputFactory.configureForConvenience();
	}

	public void configureForSpeed() {
		wstxInputFactory.configureForSpeed();
	}

	public void configureForLowMemUsage() {
		wstxInputFactory.configureForLowMemUsage();
	}

	public void configureForRoundTripping() {
		wstxInputFactory.configureForRoundTripping();
	}

	public XMLStreamReader createXMLStreamReader(Reader r) throws XMLStreamException {
		return wstxInputFactory.createXMLStreamReader(r);
	}

	public XMLStreamReader createXMLStreamReader(Source s) throws XMLStreamException {
		return wstxInputFactory.createXMLStreamReader(s);
	}

	public XMLStreamReader createXMLStreamReader(InputStream in) throws XMLStreamException {
		return wstxInputFactory.createXMLStreamReader(in);
	}

	public XMLStreamReader createXMLStreamReader(InputStream in, String enc) throws XMLStreamException {
		return wstxInputFactory.createXMLStreamReader(in, enc);
	}

	public XMLStreamReader createXMLStreamReader(String systemId, InputStream in) throws XMLStreamException {
		return wstxInputFactory.createXMLStreamReader(systemId, in);
	}

	public XMLStreamReader createXMLStreamReader(String systemId, Reader r) throws XMLStreamException {
		return wstxInputFactory.createXMLStreamReader(systemId, r);
	}

	public XMLEventReader createXMLEventReader(Reader reader) throws XMLStreamException {
		return wstxInputFactory.createXMLEventReader(reader);
	}

	public XMLEventReader createXMLEventReader(String systemId, Reader reader) throws XMLStreamException {
		return wstxInputFactory.createXMLEventReader(systemId, reader);
	}

	/**
	 * Wraps an existing stream reader as an event reader; parsing settings are those of whichever
	 * factory created that stream reader, not necessarily this one.
	 */
	public XMLEventReader createXMLEventReader(XMLStreamReader reader) throws XMLStreamException {
		return wstxInputFactory.createXMLEventReader(reader);
	}

	public XMLEventReader createXMLEventReader(Source source) throws XMLStreamException {
		return wstxInputFactory.createXMLEventReader(source);
	}

	public XMLEventReader createXMLEventReader(InputStream stream) throws XMLStreamException {
		return wstxInputFactory.createXMLEventReader(stream);
	}

	public XMLEventReader createXMLEventReader(InputStream stream, String encoding) throws XMLStreamException {
		return wstxInputFactory.createXMLEventReader(stream, encoding);
	}

	public XMLEventReader createXMLEventReader(String systemId, InputStream stream) throws XMLStreamException {
		return wstxInputFactory.createXMLEventReader(systemId, stream);
	}

	/**
	 * Filtering wraps the given reader rather than creating a new parser, so the source reader's
	 * own configuration stays in effect.
	 */
	public XMLStreamReader createFilteredReader(XMLStreamReader reader, StreamFilter filter) throws XMLStreamException {
		return wstxInputFactory.createFilteredReader(reader, filter);
	}

	public XMLEventReader createFilteredReader(XMLEventReader reader, EventFilter filter) throws XMLStreamException {
		return wstxInputFactory.createFilteredReader(reader, filter);
	}

	public XMLResolver getXMLResolver() {
		return wstxInputFactory.getXMLResolver();
	}

	/**
	 * The resolver is installed on the wrapped factory and is used by readers it creates
	 * afterwards.
	 */
	public void setXMLResolver(XMLResolver resolver) {
		wstxInputFactory.setXMLResolver(resolver);
	}

	public XMLReporter getXMLReporter() {
		return wstxInputFactory.getXMLReporter();
	}

	public void setXMLReporter(XMLReporter reporter) {
		wstxInputFactory.setXMLReporter(reporter);
	}

	/**
	 * Writes straight to the wrapped factory, so any property, including the two set in the
	 * constructor, can be changed here and applies to readers created afterwards.
	 */
	public void setProperty(String name, Object value) throws IllegalArgumentException {
		wstxInputFactory.setProperty(name, value);
	}

	public Object getProperty(String name) throws IllegalArgumentException {
		return wstxInputFactory.getProperty(name);
	}

	public boolean isPropertySupported(String name) {
		return wstxInputFactory.isPropertySupported(name);
	}

	/**
	 * The allocator determines the events produced by event readers created after this call.
	 */
	public void setEventAllocator(XMLEventAllocator allocator) {
		wstxInputFactory.setEventAllocator(allocator);
	}

	public XMLEventAllocator getEventAllocator() {
		return wstxInputFactory.getEventAllocator();
	}
}
