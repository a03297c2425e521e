/*
 * Turns a list of configuration sources into one ProxyConfig. Each source gets its own SAX handler
 * and set of builders, and its result is merged into the shared ProxyConfig. Data provider and
 * fallback cache references are resolved only after every source is merged, so a reference may
 * point into an earlier or a later file. The handler keeps a stack of open elements; each entry
 * holds the builder, the object it built and the parent object, which is how text and end events
 * reach the right builder. Every failure leaves as a ProxyConfigurationParsingException carrying
 * the file identifier and, where known, a line and column.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.config.ConfigurationSource;
import com.galdalor.portal.ptc.config.ProxyConfig;
import com.galdalor.portal.ptc.config.element.CacheConfigImpl;
import com.galdalor.portal.ptc.config.element.DataProviderConfig;
import com.galdalor.portal.ptc.config.element.FallbackCacheConfig;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.CacheElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.CacheMissResponseElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.ConfigElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.DataProviderElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.EhCacheConfigElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.ErrorResponseElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.FallbackCacheElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.FilterElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.HttpProxyElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.ParamElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.PipeElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.RawResponseCacheElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.RequestFilterElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.RequestTransformElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.ResponseFilterElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.ResponseTransformElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.RootElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.TransformElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.URLConfigBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.ValueElementBuilder;
import com.galdalor.portal.ptc.config.parser.xml.sax.builder.XmlElement;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the proxy configuration from one or more XML files with a SAX parser. Each element is
 * handed to the {@link ConfigElementBuilder} of its name: {@code build} when the element starts
 * (with the object of the enclosing element as parent), {@code body} with its text, and
 * {@code attachToParent} then {@code validate} when it ends, so that its children are complete by
 * then. The files are read in order into one configuration; afterwards a pipe's data provider
 * given by {@code referenceId} is replaced by the one of that id, and each cache gets the fallback
 * cache it names.
 */
public class SaxConfigurationBuilder {

    private static final StrictLogger log = LoggerFactory.MP.logger(SaxConfigurationBuilder.class);

    /**
     * Reads the sources in order into one configuration.
     *
     * @throws ProxyConfigurationParsingException if a source can't be read or holds a wrong element
     */
    public ProxyConfig buildConfiguration(List<ConfigurationSource> configurationSources) {
        // The accumulator for all sources; each source is first parsed into its own ProxyConfig
        // and then copied in here, one collection at a time.
        ProxyConfig proxyConfig = new ProxyConfig();
        for (ConfigurationSource configurationSource : configurationSources) {
            ProxyConfig sourceConfig = parse(configurationSource);
            // Collections are appended in source order through ProxyConfig's add methods; this
            // loop does no duplicate check of its own.
            sourceConfig.getPipesConfig().forEach(proxyConfig::addPipeConfig);
            sourceConfig.getCacheConfigs().forEach(proxyConfig::addCacheConfig);
            sourceConfig.getFallbackCacheConfigs().forEach(proxyConfig::addFallbackCacheConfig);
            sourceConfig.getDataProviderConfigs().forEach(proxyConfig::addDataProviderConfig);
            // Only one ehcache configuration is kept: a later source that declares one replaces
            // the earlier one, and a source without one leaves the current one in place.
            if (sourceConfig.getEhcacheConfig() != null) {
                proxyConfig.setEhcacheConfig(sourceConfig.getEhcacheConfig());
            }
            log.info("PTC configuration read from [{}]: {} pipe(s)", configurationSource.getInputStreamIdentifier(),
                    sourceConfig.getPipesConfig().size());
        }
        // Runs once, over the merged configuration, so that a pipe can refer to a data provider or
        // fallback cache defined in another source.
        resolveReferences(proxyConfig);
        return proxyConfig;
    }

    private ProxyConfig parse(ConfigurationSource configurationSource) {
        String fileName = configurationSource.getInputStreamIdentifier();
        // A new handler for each source, so the open-element stack, the locator and the result
        // never carry over between files.
        ConfigurationHandler handler = new ConfigurationHandler(fileName, configurationSource.getProperties());
        try (InputStream inputStream = configurationSource.getInputStream()) {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // With namespace awareness the parser reports localName, which the handler prefers
            // over qName when picking a builder.
            parserFactory.setNamespaceAware(true);
            parserFactory.newSAXParser().parse(inputStream, handler);
        } catch (ProxyConfigurationParsingException e) {
            throw located(e, fileName, handler);
        } catch (SAXParseException e) {
            ProxyConfigurationParsingException exception = new ProxyConfigurationParsingException(e.getMessage(), e);
            exception.setConfigFileIdentifier(fileName);
            exception.setConfigFileProblemLocation("line " + e.getLineNumber() + ", column " + e.getColumnNumber());
            throw exception;
        } catch (SAXException e) {
            // A SAXException that wraps a configuration error is unwrapped, so the original
            // message reaches the caller; any other SAXException is wrapped.
            if (e.getException() instanceof ProxyConfigurationParsingException) {
                throw located((ProxyConfigurationParsingException) e.getException(), fileName, handler);
            }
            throw located(new ProxyConfigurationParsingException(e), fileName, handler);
        } catch (Exception e) {
            throw located(new ProxyConfigurationParsingException(e), fileName, handler);
        }
        // Set by endElement of the root element, the only element whose parent is null.
        return handler.proxyConfig;
    }

    /**
     * Always sets the file identifier, and sets the position only when the exception has none yet
     * and the line is above zero; for example, without a locator getLineNumber returns -1 and no
     * location is set, and a location set earlier by a builder is kept.
     */
    private static ProxyConfigurationParsingException located(ProxyConfigurationParsingException exception,
            String fileName, FilePositionProvider position) {
        exception.setConfigFileIdentifier(fileName);
        if (position != null && exception.getConfigFileProblemLocation() == null && position.getLineNumber() > 0) {
            exception.setConfigFileProblemLocation("line " + position.getLineNumber() + ", column "
                    + position.getColumnNumber());
        }
        return exception;
    }

    /**
     * For each pipe, first swaps a data provider that is only a reference for its definition, then
     * links the fallback cache of the pipe's own cache; after that it links the fallback cache of
     * each top-level cache.
     */
    private static void resolveReferences(ProxyConfig proxyConfig) {
        for (PipeConfig pipeConfig : proxyConfig.getPipesConfig()) {
            DataProviderConfig dataProviderConfig = pipeConfig.getDataProviderConfig();
            // A data provider with an id counts as a definition, even if it also has a refId, and
            // is left as it is; only one with a refId and no id counts as a reference.
            if (dataProviderConfig != null && dataProviderConfig.getId() == null
                    && dataProviderConfig.getRefId() != null) {
                DataProviderConfig referenced = proxyConfig.getDataProviderConfigById(dataProviderConfig.getRefId());
                // An unknown reference stops the build; the message names the pipe by its computed
                // id and gives the missing provider id.
                if (referenced == null) {
                    throw new ProxyConfigurationParsingException("The pipe [" + pipeConfig.computeId()
                            + "] refers to the [" + DataProviderElementBuilder.CONFIG_ELEMENT + "] with id ["
                            + dataProviderConfig.getRefId() + "], which is not defined");
                }
                // The reference element is replaced outright by the defined one, so any params
                // written on the reference itself are dropped.
                pipeConfig.setDataProviderConfig(referenced);
            }
            // Runs for every pipe, including one without a data provider; linkFallbackCache
            // returns early for a null cache.
            linkFallbackCache(proxyConfig, pipeConfig.getCacheConfigImpl());
        }
        for (CacheConfigImpl cacheConfig : proxyConfig.getCacheConfigs()) {
            linkFallbackCache(proxyConfig, cacheConfig);
        }
    }

    /**
     * A fallback cache named by a cache but not declared by a [fallback-cache] element is taken as
     * enabled.
     */
    private static void linkFallbackCache(ProxyConfig proxyConfig, CacheConfigImpl cacheConfig) {
        // StringUtils.isEmpty treats null and the empty string alike, so both mean that no
        // fallback is named.
        if (cacheConfig == null || StringUtils.isEmpty(cacheConfig.getFallbackCacheConfigId())) {
            return;
        }
        FallbackCacheConfig fallbackCacheConfig =
                proxyConfig.getFallbackCacheConfigById(cacheConfig.getFallbackCacheConfigId());
        // For example, a cache that names fallback id X, with no [fallback-cache] X declared, gets
        // a new FallbackCacheConfig with refId X and no params.
        if (fallbackCacheConfig == null) {
            fallbackCacheConfig = new FallbackCacheConfig();
            fallbackCacheConfig.setRefId(cacheConfig.getFallbackCacheConfigId());
        }
        cacheConfig.setFallbackCacheConfig(fallbackCacheConfig);
    }

    /**
     * SAX handler of one file; it also tells the builders where the parser is.
     */
    private static final class ConfigurationHandler extends DefaultHandler implements FilePositionProvider {

        private final String fileName;
        /**
         * Maps an element name to its builder; each builder is stored under the name it reports,
         * so if two builders reported one name only the later would remain.
         */
        private final Map<String, ConfigElementBuilder> builders = new HashMap<>();
        /**
         * Elements started but not yet ended; the top is the innermost open element and becomes
         * the parent of the next element that starts.
         */
        private final Deque<OpenElement> openElements = new ArrayDeque<>();
        /**
         * Given by the parser before parsing when it supports locators; otherwise null, and
         * positions then read -1.
         */
        private Locator locator;
        private ProxyConfig proxyConfig;

        ConfigurationHandler(String fileName, Map<String, String> properties) {
            this.fileName = fileName;
            for (ConfigElementBuilder builder : Arrays.asList(new RootElementBuilder(properties),
                    new PipeElementBuilder(properties), new URLConfigBuilder(properties),
                    new ValueElementBuilder(properties), new ParamElementBuilder(properties),
                    new DataProviderElementBuilder(properties), new HttpProxyElementBuilder(properties),
                    new CacheElementBuilder(properties), new RawResponseCacheElementBuilder(properties),
                    new FallbackCacheElementBuilder(properties), new EhCacheConfigElementBuilder(properties),
                    new RequestFilterElementBuilder(properties), new ResponseFilterElementBuilder(properties),
                    new FilterElementBuilder(properties), new RequestTransformElementBuilder(properties),
                    new ResponseTransformElementBuilder(properties), new TransformElementBuilder(properties),
                    new ErrorResponseElementBuilder(properties), new CacheMissResponseElementBuilder(properties))) {
                // Each builder asks this handler for the current file position, so its errors can
                // say where they happened.
                builder.setFilePositionProvider(this);
                builders.put(builder.getConfigurationElementName(), builder);
            }
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // A prefixed element is matched by its local name; qName is used only when localName
            // is empty.
            String name = StringUtils.isNotEmpty(localName) ? localName : qName;
            ConfigElementBuilder builder = builders.get(name);
            // Every element name must have a builder, so an unknown or misspelled element fails
            // the whole file.
            if (builder == null) {
                throw new ProxyConfigurationParsingException("Unknown element [" + name + "]");
            }
            // A LinkedHashMap keeps the attributes in document order; if a local name repeats
            // under different prefixes, the later value overwrites the earlier one.
            Map<String, String> attributeMap = new LinkedHashMap<>();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attributeName = attributes.getLocalName(i);
                attributeMap.put(StringUtils.isNotEmpty(attributeName) ? attributeName : attributes.getQName(i),
                        attributes.getValue(i));
            }
            // The root element gets a null parent, which endElement later uses to recognise it.
            Object parent = openElements.isEmpty() ? null : openElements.peek().configElement;
            Object configElement = builder.build(new XmlElement(attributeMap), parent);
            // The parent is stored with the element, so attachToParent and validate get the same
            // parent object when the element ends.
            openElements.push(new OpenElement(builder, configElement, parent));
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may split one text run over several calls, so a builder's body can be called
            // more than once for the same element.
            if (!openElements.isEmpty()) {
                OpenElement element = openElements.peek();
                element.builder.body(new String(ch, start, length), element.configElement);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Children end before their parent, so by the time an element is popped, all its
            // children are already attached to it.
            OpenElement element = openElements.pop();
            element.builder.attachToParent(element.configElement, element.parent);
            // Validation runs after attachment, so it sees the element already placed in its
            // parent.
            element.builder.validate(element.configElement, element.parent);
            // The root's object becomes this file's result; a root builder that did not build a
            // ProxyConfig would fail this cast.
            if (element.parent == null) {
                proxyConfig = (ProxyConfig) element.configElement;
            }
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public int getLineNumber() {
            // Returns -1 when the parser gave no locator; located treats any value not above zero
            // as unknown.
            return locator != null ? locator.getLineNumber() : -1;
        }

        @Override
        public int getColumnNumber() {
            return locator != null ? locator.getColumnNumber() : -1;
        }
    }

    /**
     * One entry of the handler's stack: the builder for the element, the object it built and the
     * parent it was built under.
     */
    private static final class OpenElement {

        private final ConfigElementBuilder builder;
        private final Object configElement;
        private final Object parent;

        OpenElement(ConfigElementBuilder builder, Object configElement, Object parent) {
            this.builder = builder;
            this.configElement = configElement;
            this.parent = parent;
        }
    }
}
