package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.presentation.controller.binding.FilterDefinitionEditorSupport;
import com.galdalor.portal.foundation.presentation.controller.binding.SorterDefinitionEditorSupport;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.Marshaller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.xml.MarshallingView;

/**
 * Basic abstract controller with common methods.
 */
public abstract class AbstractBaseController<T> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractBaseController.class);

    /**
     * Marshaller used to convert the model to xml.
     */
    private final Marshaller marshaller;
    
    /**
     * Application configuration used to look up default values.
     */
    protected final ApplicationConfiguration applicationConfiguration;

    /**
     * Cached after the first lookup that finds no request value; later configuration changes are
     * not seen by this instance.
     */
    private Boolean processChildrenDefault = null;

    private Integer depthDefault = null;

    /**
     * Basic constructor.
     */
    public AbstractBaseController(Marshaller xmlMarshaller, ApplicationConfiguration pApplicationConfiguration) {
        super();
        // Kept for createMarshallingView, which builds a new view around it on every call.
        this.marshaller = xmlMarshaller;
        this.applicationConfiguration = pApplicationConfiguration;
    }

    /**
     * Runs for each request binding, so filter and sorter request values are converted by these
     * editors into FilterDefinition and SorterDefinition.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder) {
        binder.registerCustomEditor(FilterDefinition.class, new FilterDefinitionEditorSupport());
        binder.registerCustomEditor(SorterDefinition.class, new SorterDefinitionEditorSupport());
    }

    /**
     * The Location header is always set, even when no body is given; a null object produces a
     * response with headers and status only.
     */
    protected ResponseEntity<T> buildResponseEntity(T object, String redirectPath, HttpStatus statusCode) {
        HttpHeaders responseHeaders = new HttpHeaders();
        // Each path segment is encoded on its own, so slashes are kept and spaces become %20;
        // "/portals/a b" becomes "/portals/a%20b".
        String encodedLocation = encodeLocationPath(redirectPath);
        responseHeaders.set("Location", encodedLocation);
        if(object == null) {
            return new ResponseEntity<T>(responseHeaders, statusCode);
        }
        else {
            return new ResponseEntity<T>(object, responseHeaders, statusCode);
        }
    }

    private String encodeLocationPath(String path) {
        String[] segments = path.split("/", -1);
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                encoded.append('/');
            }
            encoded.append(urlEncodePath(segments[i]).replace("+", "%20"));
        }
        return encoded.toString();
    }

    /**
     * Creation of MarshallingView with an xml UTF-8 content type.
     */
    protected View createMarshallingView() {
        final String contentType = "application/xml;charset=UTF-8";
        final MarshallingView view = new MarshallingView(marshaller);
        view.setContentType(contentType);
        return view;
    }

    /**
     * Performs UTF-8 encoding, and translates URL encoding errors.
     *
     * @param path the path to encode
     * @return the resulting encoded path
     */
    protected String urlEncodePath(String path) {
        try {
            // UTF-8 is always supported by the JVM, so the catch below is not expected to run in
            // practice.
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(LogEvents.ERROR.BASE_CONTROLLER_ENCODING_ERROR, path, e.getMessage());
            throw new FoundationRuntimeException(
                    "Exception Occurred While Trying to encode location! Location: " + path, e);
        }
    }

    /**
     * A request value, when given, wins over the configuration; the key is read on every call,
     * with no caching.
     */
    protected boolean getDefault(Boolean pBoolean, String key) {
        if (pBoolean == null) {
            return applicationConfiguration.getBoolean(key);
        }
        return pBoolean;
    }

    protected int getDefault(Integer pInteger, String key) {
        if (pInteger == null) {
            // Unboxing the argument below throws NullPointerException if it was null, so the
            // configuration lookup must come first.
            return applicationConfiguration.getInt(key);
        }
        return pInteger;
    }
    
    /**
     * If the requested result size is negative or higher than the maximum that can be retrieved,
     * it will be set to the maximum. The maximum is read from the Application Configuration
     * under the given property key.
     * @param pRequestedResultSize the number requested.
     * @param pMaxResultSizePropertyKey the property key holding the maximum.
     * @return the result size to use.
     */
    protected Integer determineMaxResultSize(Integer pRequestedResultSize, String pMaxResultSizePropertyKey) {
    	Integer resultSize = pRequestedResultSize;
    	Integer maxResultSize = applicationConfiguration.getInt(pMaxResultSizePropertyKey);
    	// Unboxing throws NullPointerException when no size was requested. Zero passes through
    	// unchanged, and a negative request means "as many as allowed": with a maximum of 50, -1
    	// and 80 both give 50 and 20 stays 20.
    	if (pRequestedResultSize > maxResultSize || pRequestedResultSize < 0) {
    		resultSize = maxResultSize;
    	}
        return resultSize;   	
    }

    /**
     * Unlike getDefault, the configured value is cached in a field shared by all requests, so the
     * key of the first call wins for every later key.
     */
    protected Boolean getDefaultProcessChildrenValue(Boolean processChildren, String processChildrenKey) {
        if (processChildren == null) {
            if (processChildrenDefault == null) {
                processChildrenDefault = applicationConfiguration.getBoolean(processChildrenKey);
            }
            return processChildrenDefault;
        }
        return processChildren;
    }

    /**
     * Same caching as above: the first key read fixes the default for this instance, whatever key
     * later calls pass.
     */
    protected int getDefaultDepth(Integer pDepth, String key) {
        if (pDepth == null) {
            if (depthDefault == null) {
                depthDefault = applicationConfiguration.getInt(key);
            }
            return depthDefault;
        }
        return pDepth;
    }

    public Marshaller getMarshaller() {
        return marshaller;
    }
}
