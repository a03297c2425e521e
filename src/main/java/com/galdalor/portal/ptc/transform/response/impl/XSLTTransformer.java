package com.galdalor.portal.ptc.transform.response.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.cache.adapter.EhCacheAdapter;
import com.galdalor.portal.ptc.common.Parameter;
import com.galdalor.portal.ptc.common.resource.MasterResourceLoader;
import com.galdalor.portal.ptc.common.resource.ResourceLoader;
import com.galdalor.portal.ptc.common.url.UrlUtils;
import com.galdalor.portal.ptc.config.element.CacheConfig;
import com.galdalor.portal.ptc.config.element.CacheConfigImpl;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.exception.ProxyConfigurationException;
import com.galdalor.portal.ptc.exception.ProxyResponseTransformationException;
import com.galdalor.portal.ptc.logging.LogEvents;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.transform.response.AbstractResponseTransformer;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Response transformer which transforms xml using XSLT.<br />
 * <br />
 * The following parameters are read from the transformer configuration:
 *
 * <p>
 * <b>Mandatory params:</b>
 * <ul>
 * <li><b>xsltFile</b>: location of the xslt to be transformed * Router
 * parameters to XSLT:
 * <ul>
 * <li><b>cacheXSLFile</b>: puts XSL file into cache or not, true by default
 * </li>
 * <li><b>indent</b></li>
 * <li><b>omit-xml-declaration</b></li>
 * <li><b>xsltFile</b></li>
 * </ul>
 * </li>
 * <li><b>XSLT parameters:</b> all router parameters and the first value of
 * each internal request parameter.</li>
 * </ul>
 */
public class XSLTTransformer extends AbstractResponseTransformer {

    private static final StrictLogger log = LoggerFactory.MP.logger(XSLTTransformer.class);
    /**
     * Default XSLT file parameter to be used for the file that represents XSLT
     * stylesheet.
     */
    public static final String XSLT_FILE_PARAMETER = "xsltFile";
    /**
     * XSLT file parameter to be used for instructions to cache XSL template or
     * not. The value of this parameter is by default "true".
     */
    public static final String CACHE_XSL_FILE_PARAMETER = "cacheXSLFile";
    /**
     * XSLT parameter used for transformer. The meaning is equal to the
     * {@link javax.xml.transform.OutputKeys#INDENT} property of
     * {@link javax.xml.transform.Transformer} class.
     */
    public static final String INDENT_PARAMETER = "indent";
    /**
     * XSLT parameter used for transformer. The meaning is equal to the
     * {@link javax.xml.transform.OutputKeys#OMIT_XML_DECLARATION} property of
     * the {@link javax.xml.transform.Transformer} class.
     */
    public static final String OMIT_XML_DECLARATION_PARAMETER = "omit-xml-declaration";
    /**
     * XSLT parameter used to set explicit encoding for the response. This has
     * to be set when for example JSONTransformer is chained before the
     * XSLTTransformer to be sure that resulting XML has explicit encoding set.
     */
    private static final String PARAM_RESPONSE_ENCODING = "responseEncoding";
    /**
     * xslt transformer factory.
     */
    private static TransformerFactory transformerFactory;
    /**
     * servlet context.
     */
    private static ServletContext servletContext;

    /**
     * cache which stores all used XSLs.
     */
    private static XSLTTemplatesCache templatesCache = new XSLTTemplatesCache();

    /**
     * ResourceLoader instance used to load templates and source xml.
     */
    private static ResourceLoader resourceLoader;

    /**
     * {@inheritDoc}
     */
    @Override
    public void transform(MutableProxyContext mutableProxyContext, ProxyRequest proxyRequest,
                   MutableProxyResponse proxyResponse) {
        if (log.isDebugEnabled()) {
            log.debug("Execute XSLT transformation");
        }
        // during the initialization, the shared MasterResourceLoader is created.
        initialize(mutableProxyContext);
        boolean cacheXSLTransformer = true; // by default in PTC caching of XSL
        // is enabled
        // first get value from router parameter
        String cacheXslTransformerParam = getParameterValue(CACHE_XSL_FILE_PARAMETER);
        if (log.isDebugEnabled()) {
            log.debug(CACHE_XSL_FILE_PARAMETER + " = " + cacheXslTransformerParam);
        }
        // An empty or missing parameter keeps caching on. Any other text except "true" (in any
        // letter case) turns caching off, so "yes" or "1" disables it.
        if (StringUtils.isNotEmpty(cacheXslTransformerParam)) {
            cacheXSLTransformer = Boolean.valueOf(cacheXslTransformerParam);
        }
        String indent = getParameterValue(INDENT_PARAMETER);
        String omitXmlDeclaration = getParameterValue(OMIT_XML_DECLARATION_PARAMETER);
        String xsltFileLocation = getXSLTFileLocation(mutableProxyContext, XSLT_FILE_PARAMETER);
        try {
            Transformer transformer = getXSLTTransformer(xsltFileLocation, cacheXSLTransformer);

            // Add (router+request param) parameters to the transformation
            addParametersToTransformer(mutableProxyContext, transformer);

            Writer writer = new StringWriter();
            StreamResult streamResult = new StreamResult(writer);
            Reader reader = new StringReader(proxyResponse.getBody());
            // The output encoding follows the request encoding. The encoding recorded on the
            // response is chosen separately, from responseEncoding or from the response itself.
            transformer.setOutputProperty(OutputKeys.ENCODING, proxyRequest.getEncoding());
            if (indent != null) {
                transformer.setOutputProperty(OutputKeys.INDENT, indent);
            }
            if (omitXmlDeclaration != null) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration);
            }
            transformer.transform(getSource(reader, proxyRequest.getURL()), streamResult);
            String responseXml = writer.toString();
            if (log.isDebugEnabled()) {
                log.debug("XSLT transformation result: " + responseXml);
            }
            // The encoding is set before the new body, so the body and its declared encoding
            // change together only after the transformation has succeeded.
            proxyResponse.setEncoding(getResponseEncoding(proxyResponse));
            proxyResponse.setBody(responseXml);
        } catch (Exception e) {
        	// Every failure is wrapped in ProxyResponseTransformationException, including a
        	// missing stylesheet. On failure the response body is left as it was.
        	log.error(LogEvents.ERROR.XSLT_TRANSFORM_ERROR, xsltFileLocation, proxyRequest.getURL());
            log.error(LogEvents.ERROR.LOG_EXCEPTION, e);
            if (log.isDebugEnabled()) {
                log.debug("Exception for XSLT transform (" + xsltFileLocation + ") and content:\n" + proxyResponse.getBody(), e);
            }
            throw new ProxyResponseTransformationException("Problem occurred while applying XSLT transformation ("
                    + xsltFileLocation + ") on response from '" + proxyRequest.getURL() + "'", e);
        }
    }

    /**
     * Creates XML Source based on the xml reader and url.
     * The parser is namespace aware and has external general and parameter
     * entities disabled.
     *
     * @param reader   xml reader
     * @param url      backend url where to request is executed
     * @return xml Source which represents xml, or null if the parser could not be created
     */
    private Source getSource(Reader reader, String url) {
        if (reader == null) {
            throw new ProxyConfigurationException("Could not find xsl resource [" + url + "]");
        }
        SAXParserFactory saxparserfactory = SAXParserFactory.newInstance();
        saxparserfactory.setNamespaceAware(true);
        try {
            // External general and parameter entities are turned off so the response body cannot
            // pull in outside resources while it is parsed. If the parser rejects a feature, the
            // error is logged and null is returned.
            saxparserfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxparserfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            XMLReader xmlreader = saxparserfactory.newSAXParser().getXMLReader();
            return new SAXSource(xmlreader, new InputSource(reader));
        } catch (SAXException e) {
            log.error(LogEvents.ERROR.XSLT_ERROR, e.getMessage());
        } catch (ParserConfigurationException e) {
            log.error(LogEvents.ERROR.XSLT_CONFIGURATION_ERROR, e.getMessage());
        }
        return null;
    }

    /**
     * Gets new Transformer based on the XSL location. If cacheXSLTransformer
     * is set, then cache logic will be used.
     *
     * @param xsltFileLocation      location of the XSL
     * @param useCachedTransformer  true-cache will be used or false to create
     *                              new Transformer instance each time it has been used
     * @return new Transformer which is then parameters filled with values to get
     *         ready for transformation
     * @throws TransformerConfigurationException
     */
    private Transformer getXSLTTransformer(String xsltFileLocation, boolean useCachedTransformer)
            throws TransformerConfigurationException {
        if (useCachedTransformer) {
            // The cache is keyed on the full prefixed location. On a miss the stylesheet is
            // compiled and stored. Two threads that miss at the same time each compile it, and the
            // later store wins.
            Templates templates = templatesCache.getXSLTemplates(xsltFileLocation);
            // template is not found
            if (templates == null) {
                templates = createXSLTTemplates(xsltFileLocation);
            }
            if (log.isDebugEnabled()) {
                log.debug("XSL Transformer for XSL " + xsltFileLocation + " has been retrieved from cache");
            }
            // Templates is shared across threads through the cache, but a Transformer is not, so
            // each call gets its own. Its parameters and output properties are then set only on
            // this per-request copy.
            return templates.newTransformer();
        }
        // Without caching, the stylesheet is loaded and compiled again on every call.
        return transformerFactory.newTransformer(getXSLTStream(xsltFileLocation));
    }

    /**
     * Creates new Templates (template representation of the XSL) based on XSL
     * file location and stores it in cache.
     *
     * @param xsltFileLocation  location of the XSL
     * @return XSL Templates instance
     * @throws TransformerConfigurationException
     */
    private Templates createXSLTTemplates(String xsltFileLocation) throws TransformerConfigurationException {
        Templates templates = transformerFactory.newTemplates(getXSLTStream(xsltFileLocation));
        templatesCache.store(xsltFileLocation, templates);
        if (log.isDebugEnabled()) {
            log.debug("XSL Templates for XSL " + xsltFileLocation + " put into cache");
        }
        return templates;
    }

    /**
     * Adds router and request parameters to transformer object.
     *
     * @param mutableProxyContext  context which contains request parameters
     * @param transformer          transformer object which has to be parametrized
     */
    private void addParametersToTransformer(MutableProxyContext mutableProxyContext, Transformer transformer) {
        Collection<Parameter> parameters = getParameters();
        // Add values from router to the transformation
        for (Parameter parameter : parameters) {
            if (log.isDebugEnabled()) {
                log.debug("XSLT param: " + parameter.getName() + " : " + parameter.getValues());
            }
            // Router parameters are set first. Request parameters set below with the same name
            // replace them, because setParameter overwrites an earlier value under that name.
            transformer.setParameter(parameter.getName(), parameter.getValues());
        }
        // Add values from request parameters to the transformation
        Map<String, String[]> internalParameters = mutableProxyContext.getInternalParameters();
        for (Map.Entry<String, String[]> internalParamsEntry : internalParameters.entrySet()) {
            String name = internalParamsEntry.getKey();
            String[] values = internalParamsEntry.getValue();
            String value = null;
            // Only the first value of a request parameter is passed. Entries with a null or empty
            // array are skipped, so they never clear a router value of the same name.
            if (values != null && values.length > 0) {
                value = values[0];
            }
            if (value != null) {
                transformer.setParameter(name, value);
                if (log.isDebugEnabled()) {
                    log.debug("XSLT param (req): " + name + " : " + value);
                }
            }
        }
    }

    /**
     * Creates XSL transformer instances, but only once and in thread-safe way.
     *
     * @param mutableProxyContext
     */
    private synchronized void initialize(MutableProxyContext mutableProxyContext) {
        // Only the first call builds the factory, loader, resolver and cache; later calls leave
        // them unchanged. The resolver is set before any stylesheet is compiled so that imports in
        // cached templates also go through it.
        if (transformerFactory == null) {
        	transformerFactory = TransformerFactory.newInstance();
        	try {
				// If the factory refuses secure processing, the failure is only logged. The
				// factory is still used without it.
				transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			} catch (TransformerConfigurationException e) {
				log.warn(LogEvents.WARN.COULD_NOT_DISABLE_XXE, e.getMessage());
			}
        	// The servlet context is taken from the first request's context only and shared by all
        	// later calls.
        	servletContext = mutableProxyContext.getServletContext();
            // The same loader serves both the top-level stylesheet and every import resolved
            // through the URI resolver.
            resourceLoader = new MasterResourceLoader(null, servletContext, null);
            transformerFactory.setURIResolver(new XSLTTransformerURIResolver(resourceLoader));
            templatesCache.initialize();
        }
    }

    /**
     * Retrieves XSLT file location, which represents stylesheet that should be
     * used for transformation.
     *
     * @param mutableProxyContext  context which may hold stylesheet location in internal
     *                             parameters map or parameters
     * @param parameterName        name of the parameter where stylesheet is defined
     * @return parameter which should be used for retrieving XSLT file location
     */
    private String getXSLTFileLocation(MutableProxyContext mutableProxyContext, String parameterName) {
        String xsltFileLocation = getParameterValue(parameterName);
        if (xsltFileLocation == null) {
            xsltFileLocation = mutableProxyContext.getInternalParameterValue(parameterName);
        }
        if (log.isDebugEnabled()) {
            log.debug("Transformation XSLT file = " + xsltFileLocation);
        }
        // A location without a known prefix is treated as a web resource. For example,
        // "transform/a.xsl" becomes "web:transform/a.xsl". The prefixed form is also the cache
        // key.
        if (!xsltFileLocation.startsWith("classpath:")
        		&& !xsltFileLocation.startsWith("http://")
				&& !xsltFileLocation.startsWith("file:")) {
            // path should always have a valid loader protocol
            xsltFileLocation = "web:" + xsltFileLocation;
        }
        return xsltFileLocation;
    }

    /**
     * Constructs XSL Source stream from XSL input stream. It is validated while
     * the result of retrieving input stream operation.
     *
     * @param xsltFileLocation  location of the XSL file
     * @return new StreamSource with XSL
     */
    private Source getXSLTStream(String xsltFileLocation) {
        InputStream inputStream = resourceLoader.loadResource(xsltFileLocation);
        // A missing resource is reported as a configuration error here, before the factory tries
        // to compile from it.
        if (inputStream == null) {
            throw new ProxyConfigurationException("Could not find xsl resource [" + xsltFileLocation + "]");
        }
        try {
            // The location is passed as the system id. It becomes the base that
            // XSLTTransformerURIResolver receives for relative imports inside this stylesheet.
            return new StreamSource(inputStream, xsltFileLocation);
        } catch (Exception e) {
            throw new ProxyConfigurationException("Could not load the XSLT file", e);
        }
    }

    /**
     * Cache which stores all used XSLs.
     *
     */
    private static class XSLTTemplatesCache {

        public static final String CACHE_ID = "XSLTTemplatesCache";
        private CacheConfig cacheConfig;
        private EhCacheAdapter cacheAdapter;

        /**
         * Initializes cache, but only once.
         */
        public void initialize() {
            // The config is enabled and tagged with CACHE_ID so putToCache stores into the same
            // region that getFromCache reads.
            CacheConfigImpl cacheConfig = new CacheConfigImpl();
            cacheConfig.setEnabled(true);
            cacheConfig.setRefId(CACHE_ID);
            this.cacheConfig = cacheConfig;
            cacheAdapter = EhCacheAdapter.getInstance();
        }

        /**
         * Retrieves XSL template from cache based on the location of the file.
         *
         * @param xsltFileLocation  location of the XSL file
         * @return XSL Template
         */
        public Templates getXSLTemplates(String xsltFileLocation) {
            // Returns null on a miss; getXSLTTransformer then compiles the stylesheet and stores
            // it.
            return (Templates) cacheAdapter.getFromCache(CACHE_ID, xsltFileLocation);
        }

        /**
         * Puts XSL into cache.
         *
         * @param xsltFileLocation  location of the XSL file
         * @param templates XSL Templates representation of XSL
         */
        public void store(String xsltFileLocation, Templates templates) {
            cacheAdapter.putToCache(cacheConfig, xsltFileLocation, templates);
        }
    }

    /**
     * URI resolver for XSL imports.<br />
     * <br />
     * When import href is without resource prefix
     * (web/file/classpath/http://) it will be interpreted to have the same
     * prefix as the original file with import in it.<br />
     * For example original file is "web:transform/currencies.xsl" which
     * imports "white-space-transform.xsl". Then it is interpreted as
     * "web:transform/white-space-transform.xsl". <br />
     * In the case import path relative path (for example "../currencies.xsl") it
     * will be recalculated as absolute path relatively to original file.
     */
    private static class XSLTTransformerURIResolver implements URIResolver {

        /**
         * resource loader that is used to load xsl resources.
         */
        private ResourceLoader resourceLoader;

        /**
         * Creates new instance and sets the resource loader to use.
         *
         * @param resourceLoader resource loader instance
         */
        private XSLTTransformerURIResolver(ResourceLoader resourceLoader) {
            this.resourceLoader = resourceLoader;
        }

        /**
         * Resolves the import path so the file can be loaded.
         *
         * @param href  import path in xsl
         * @param base  base
         */
        @Override
        public Source resolve(String href, String base) throws TransformerException {
            try {
                String hrefBase = "";
                String absoluteHref = href;
                // handle base having resource prefix of the calling xsl
                if (base.startsWith("classpath:")) {
                    base = StringUtils.removeStart(base, "classpath:");
                    hrefBase = "classpath:";
                }
                if (base.startsWith("web:")) {
                    base = StringUtils.removeStart(base, "web:");
                    hrefBase = "web:";
                }
                if (base.startsWith("file:")) {
                    base = StringUtils.removeStart(base, "file:");
                    hrefBase = "file:";
                }
                // An href that carries its own prefix is loaded as written. Clearing hrefBase
                // keeps the prefix of the importing file from being added in front of it.
                if (!href.startsWith("classpath:")
                		&& !href.startsWith("web:")
                        && !href.startsWith("http://")
                        && !href.startsWith("file:")) {
                    absoluteHref = UrlUtils.makeAbsolute(base, href);
                } else {
                    // handling absolute paths
                    hrefBase = "";
                }
                String resourceHref = hrefBase + absoluteHref;
                return new StreamSource(resourceLoader.loadResource(resourceHref), resourceHref);
            } catch (Exception e) {
                log.debug("", e);
                // The cause is kept inside the exception, so this log line is only a debug trace.
                throw new TransformerException(e);
            }
        }
    }

    /**
     * Gets respose encoding from response if there is no
     * {@link #PARAM_RESPONSE_ENCODING} param in router.
     *
     * @param mutableProxyResponse
     * @return response encoding
     */
    private String getResponseEncoding(MutableProxyResponse mutableProxyResponse) {
        String responseEncoding = getParameterValue(PARAM_RESPONSE_ENCODING);
        // A missing or empty responseEncoding parameter falls back to the encoding already on the
        // response.
        if (StringUtils.isEmpty(responseEncoding)) {
            return mutableProxyResponse.getEncoding();
        }
        return responseEncoding;
    }
}
