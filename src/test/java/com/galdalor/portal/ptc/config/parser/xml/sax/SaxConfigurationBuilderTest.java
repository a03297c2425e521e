/*
 * Parses a proxy configuration from a classpath XML file with the SAX builder, and checks the pipe
 * chosen for a URL. That pipe then drives the request filter chain and the response transform
 * sequence, sharing one MutableProxyContext. A second test checks that a bad file and a missing
 * file are each refused with a ProxyConfigurationParsingException naming the location.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdalor.portal.ptc.common.resource.impl.ClasspathResourceLoader;
import com.galdalor.portal.ptc.config.ConfigurationSource;
import com.galdalor.portal.ptc.config.ProxyConfig;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;
import com.galdalor.portal.ptc.filter.request.RequestFilterManager;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.request.ProxyRequestFactory;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.transform.response.ResponseTransformerManager;

import java.util.Collections;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * A pipe read from XML by the SAX builder, then run through the request filter and response
 * transform stages of the proxy.
 */
public class SaxConfigurationBuilderTest {

    /**
     * One classpath source with the property source.name=newsroom; that value is what the X-Source
     * header carries below.
     */
    private static ProxyConfig parse(String location) {
        return new SaxConfigurationBuilder().buildConfiguration(Collections.singletonList(new ConfigurationSource(
                new ClasspathResourceLoader(), location, Collections.singletonMap("source.name", "newsroom"))));
    }

    /**
     * A GET to /proxy whose target is the url parameter, turned into a proxy request with UTF-8.
     */
    private static MutableProxyRequest request(String url) {
        MockHttpServletRequest servletRequest = new MockHttpServletRequest("GET", "/proxy");
        servletRequest.setParameter("url", url);
        return new ProxyRequestFactory(null, "UTF-8").createMutableProxyRequest(servletRequest);
    }

    /**
     * Each response has the same body, so only the status code decides which transforms apply.
     */
    private static MutableProxyResponse response(int statusCode) {
        MutableProxyResponse response = new MutableProxyResponse();
        response.setStatusCode(statusCode);
        response.setEncoding("UTF-8");
        response.setBody("<p>news</p>");
        return response;
    }

    @Test
    public void pipeFromXmlFiltersRequestsAndTransformsResponsesByStatus() {
        ProxyConfig config = parse("classpath:/ptc/test-proxy-config.xml");

        // The pipe is chosen by the target URL; this one, "news", reads through the "direct" data
        // provider.
        PipeConfig pipe = config.getPipeConfig(null, "http://localhost:8080/news/today");
        assertEquals("news", pipe.getName());
        assertSame(config.getDataProviderConfigById("direct"), pipe.getDataProviderConfig());
        assertEquals("newsFallback", pipe.getCacheConfigImpl().getFallbackCacheConfig().getRefId());

        // The query is split off the URL: the repeated "a" keeps both values in order, and "q" is
        // percent-decoded, so %20 becomes a space.
        MutableProxyRequest allowed = request("http://localhost:8080/news/today?a=1&a=2&q=x%20y");
        assertEquals("http://localhost:8080/news/today", allowed.getURL());
        assertArrayEquals(new String[] {"1", "2"}, allowed.getGetParameters().get("a"));
        assertArrayEquals(new String[] {"x y"}, allowed.getGetParameters().get("q"));

        MutableProxyContext context = new MutableProxyContext();
        RequestFilterManager filters = new RequestFilterManager();
        // The allowed URL passes the filters without an exception.
        filters.executeRequestFilterChain(pipe.getRequestFiltersConfig(), context, allowed);
        try {
            // A denied URL makes the filter throw SecurityException, and its message names the
            // path.
            filters.executeRequestFilterChain(pipe.getRequestFiltersConfig(), context,
                    request("http://localhost:8080/news/secret.html"));
            fail("a denied URL passed the filter");
        } catch (SecurityException expected) {
            assertTrue(expected.getMessage().contains("/news/secret.html"));
        }

        ResponseTransformerManager transforms = new ResponseTransformerManager();
        // With status 200 the transforms add X-Source and leave the body unchanged.
        MutableProxyResponse ok = transforms.executeResponseTransformSequence(pipe, context, allowed, response(200));
        assertEquals("newsroom", ok.getHeader("X-Source").getValue());
        assertNull(ok.getHeader("X-Failed"));
        assertEquals("<p>news</p>", ok.getBody());

        // With status 502 only the failure transform runs: X-Failed is set and X-Source is absent.
        MutableProxyResponse failed = transforms.executeResponseTransformSequence(pipe, context, allowed, response(502));
        assertEquals("true", failed.getHeader("X-Failed").getValue());
        assertNull(failed.getHeader("X-Source"));
    }

    @Test
    public void wrongConfigurationIsRejectedWithFileAndLine() {
        try {
            parse("classpath:/ptc/test-proxy-config-unreachable.xml");
            fail("a second generic response-transform was accepted");
        } catch (ProxyConfigurationParsingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[classpath:/ptc/test-proxy-config-unreachable.xml] at line 5"));
            assertTrue(e.getMessage(), e.getMessage().contains("only one [response-transform]"));
        }
        try {
            // A file that cannot be found is refused with the same exception, naming its location.
            parse("classpath:/ptc/missing.xml");
            fail("a missing configuration file was accepted");
        } catch (ProxyConfigurationParsingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("classpath:/ptc/missing.xml"));
        }
    }
}
