/*
 * Wraps one Woodstox WstxInputFactory that is configured with external entity support and DTD
 * support switched off, and exposes it through the StAX2 XMLInputFactory2 API. Each overridden
 * method forwards straight to that delegate, including the ReaderCreator callbacks for DTD caching
 * and symbol tables. The class declares no field besides the delegate. Resolvers, reporters,
 * allocators and properties therefore all live in wstxInputFactory, and every reader handed out is
 * created by it.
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
 * Custom wrapper {@link WstxInputFactory} for restricting external DTD and external
 * entities.
 */
public class InputFactoryNoXxe extends XMLInputFactory2 implements ReaderCreator, InputConfigFlags {

    /**
     * Created in the constructor and not reassigned in this class; its settings are the only ones
     * that shape parsing.
     */
    private WstxInputFactory wstxInputFactory;

    public InputFactoryNoXxe() {
        wstxInputFactory = new WstxInputFactory();
        // Set during construction, so the properties are in place before any reader can be
        // requested.
        wstxInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // With DTD support off, DOCTYPE declarations are not processed by readers from the
        // delegate.
        wstxInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    }

    /**
     * ReaderCreator callback; the DTD cache lives in the delegate, so lookups and additions
     * through the wrapper share one cache.
     */
    @Override
    public DTDSubset findCachedDTD(DTDId id) {
        return wstxInputFactory.findCachedDTD(id);
    }

    /**
     * Symbol table updates also go to the delegate, keeping one shared table for readers it
     * creates.
     */
    @Override
    public void updateSymbolTable(SymbolTable newSymbols) {
        wstxInputFactory.updateSymbolTable(newSymbols);
    }

    @Override
    public void addCachedDTD(DTDId id, DTDSubset subset) {
        wstxInputFactory.addCachedDTD(id, subset);
    }

    /**
     * The URL and File variants come from XMLInputFactory2 and return the StAX2 extended reader
     * types.
     */
    @Override
    public XMLEventReader2 createXMLEventReader(URL src) throws XMLStreamException {
        return wstxInputFactory.createXMLEventReader(src);
    }

    @Override
    public XMLEventReader2 createXMLEventReader(File f) throws XMLStreamException {
        return wstxInputFactory.createXMLEventReader(f);
    }

    @Override
    public XMLStreamReader2 createXMLStreamReader(URL src) throws XMLStreamException {
        return wstxInputFactory.createXMLStreamReader(src);
    }

    @Override
    public XMLStreamReader2 createXMLStreamReader(File f) throws XMLStreamException {
        return wstxInputFactory.createXMLStreamReader(f);
    }

    /**
     * The configureFor* profiles apply Woodstox preset settings to the delegate, not to this
     * wrapper.
     */
    @Override
    public void configureForXmlConformance() {
        wstxInputFactory.configureForXmlConformance();
    }

    @Override
    public void configureForConvenience() {
        wstxInputFactory.configureForConvenience();
    }

    @Override
    public void configureForSpeed() {
        wstxInputFactory.configureForSpeed();
    }

    @Override
    public void configureForLowMemUsage() {
        wstxInputFactory.configureForLowMemUsage();
    }

    @Override
    public void configureForRoundTripping() {
        wstxInputFactory.configureForRoundTripping();
    }

    /**
     * The plain StAX factory methods return the base reader interfaces, although the delegate
     * creates the objects.
     */
    @Override
    public XMLStreamReader createXMLStreamReader(Reader reader) throws XMLStreamException {
        return wstxInputFactory.createXMLStreamReader(reader);
    }

    @Override
    public XMLStreamReader createXMLStreamReader(Source source) throws XMLStreamException {
        return wstxInputFactory.createXMLStreamReader(source);
    }

    @Override
    public XMLStreamReader createXMLStreamReader(InputStream stream) throws XMLStreamException {
        return wstxInputFactory.createXMLStreamReader(stream);
    }

    @Override
    public XMLStreamReader createXMLStreamReader(InputStream stream, String enc) throws XMLStreamException {
        return wstxInputFactory.createXMLStreamReader(stream, enc);
    }

    @Override
    public XMLStreamReader createXMLStreamReader(String systemId, InputStream stream) throws XMLStreamException {
        return wstxInputFactory.createXMLStreamReader(systemId, stream);
    }

    @Override
    public XMLStreamReader createXMLStreamReader(String systemId, Reader reader) throws XMLStreamException {
        return wstxInputFactory.createXMLStreamReader(systemId, reader);
    }

    @Override
    public XMLEventReader createXMLEventReader(Reader reader) throws XMLStreamException {
        return wstxInputFactory.createXMLEventReader(reader);
    }

    @Override
    public XMLEventReader createXMLEventReader(String systemId, Reader reader) throws XMLStreamException {
        return wstxInputFactory.createXMLEventReader(systemId, reader);
    }

    @Override
    public XMLEventReader createXMLEventReader(XMLStreamReader reader) throws XMLStreamException {
        return wstxInputFactory.createXMLEventReader(reader);
    }

    @Override
    public XMLEventReader createXMLEventReader(Source source) throws XMLStreamException {
        return wstxInputFactory.createXMLEventReader(source);
    }

    @Override
    public XMLEventReader createXMLEventReader(InputStream stream) throws XMLStreamException {
        return wstxInputFactory.createXMLEventReader(stream);
    }

    @Override
    public XMLEventReader createXMLEventReader(InputStream stream, String enc) throws XMLStreamException {
        return wstxInputFactory.createXMLEventReader(stream, enc);
    }

    @Override
    public XMLEventReader createXMLEventReader(String systemId, InputStream stream) throws XMLStreamException {
        return wstxInputFactory.createXMLEventReader(systemId, stream);
    }

    /**
     * The filter is applied by the delegate around the given reader; the wrapper adds no filtering
     * of its own.
     */
    @Override
    public XMLStreamReader createFilteredReader(XMLStreamReader reader, StreamFilter filter) throws XMLStreamException {
        return wstxInputFactory.createFilteredReader(reader, filter);
    }

    @Override
    public XMLEventReader createFilteredReader(XMLEventReader reader, EventFilter filter) throws XMLStreamException {
        return wstxInputFactory.createFilteredReader(reader, filter);
    }

    @Override
    public XMLResolver getXMLResolver() {
        return wstxInputFactory.getXMLResolver();
    }

    /**
     * A resolver set here is stored on the delegate, and getXMLResolver reads it back from there.
     */
    @Override
    public void setXMLResolver(XMLResolver resolver) {
        wstxInputFactory.setXMLResolver(resolver);
    }

    @Override
    public XMLReporter getXMLReporter() {
        return wstxInputFactory.getXMLReporter();
    }

    /**
     * The reporter is likewise held by the delegate and used by the readers it creates.
     */
    @Override
    public void setXMLReporter(XMLReporter reporter) {
        wstxInputFactory.setXMLReporter(reporter);
    }

    /**
     * Passes through unchanged, so a later call that names IS_SUPPORTING_EXTERNAL_ENTITIES or
     * SUPPORT_DTD replaces the values set in the constructor.
     */
    @Override
    public void setProperty(String name, Object value) {
        wstxInputFactory.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return wstxInputFactory.getProperty(name);
    }

    /**
     * Answers for the delegate, since every property lookup and assignment is routed to it.
     */
    @Override
    public boolean isPropertySupported(String name) {
        return wstxInputFactory.isPropertySupported(name);
    }

    /**
     * The allocator is kept by the delegate and used for the event readers it builds.
     */
    @Override
    public void setEventAllocator(XMLEventAllocator allocator) {
        wstxInputFactory.setEventAllocator(allocator);
    }

    @Override
    public XMLEventAllocator getEventAllocator() {
        return wstxInputFactory.getEventAllocator();
    }

}
