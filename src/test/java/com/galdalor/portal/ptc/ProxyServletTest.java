/*
 * Drives the PTC proxy servlet against a local JDK HttpServer whose pages report how many times
 * they were hit, so each answer shows whether it came from the source or from a cache. A Spring
 * web context is loaded once into a shared MockServletContext before all tests and closed after
 * them. ProxyServlet is mostly called directly with mock requests. The same server also forwards
 * /portalserver/proxy back into that servlet, so PtcServlet can reach the proxy over real HTTP.
 * Hit counters are shared across tests and never reset, so each test asks for its own page names.
 */
package com.galdalor.portal.ptc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdalor.portal.foundation.commons.utils.LocalSystem;
import com.galdalor.portal.foundation.presentation.renderer.PtcServlet;
import com.galdalor.portal.ptc.config.ProxyConfigProviderImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The PTC proxy as the portal server builds it (spring/portalserver/ptc.xml, profile ptc-local, the pipes of
 * ptc/ptc-config.xml), asked through ProxyServlet for pages of a local HTTP server. That server also passes
 * /portalserver/proxy on to ProxyServlet, so that PtcServlet's way through PtcDaoImpl can reach the proxy over HTTP.
 */
public class ProxyServletTest {

    /**
     * Hit counts are keyed by request path. The map is concurrent because the server handles
     * requests on a pool of threads, and it is never cleared.
     */
    private static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
    private static final ContextLoader CONTEXT_LOADER = new ContextLoader();
    private static final MockServletContext SERVLET_CONTEXT = new MockServletContext();
    /**
     * One instance answers both the direct calls and the requests the HTTP server forwards.
     */
    private static final ProxyServlet PROXY_SERVLET = new ProxyServlet();
    private static HttpServer server;
    private static String site;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the system choose a free port; the real port is read back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/site/", ProxyServletTest::page);
        server.createContext("/portalserver/proxy", ProxyServletTest::toProxyServlet);
        // More than one thread is needed: a forwarded request runs the proxy inside a handler, and
        // the proxy then calls /site/ on this same server. A lone dispatcher thread would wait on
        // itself.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        site = "http://localhost:" + server.getAddress().getPort() + "/site/";

        // The portal server's PTC wiring is loaded together with test beans; the ptc-local profile
        // selects the local setup.
        SERVLET_CONTEXT.addInitParameter("contextConfigLocation",
                "classpath:spring/portalserver/ptc.xml classpath:ptc/test-portalserver-beans.xml");
        SERVLET_CONTEXT.addInitParameter("spring.profiles.active", "ptc-local");
        SERVLET_CONTEXT.addInitParameter(ProxyConfigProviderImpl.CONFIG_FILE_NAME_INIT_PARAM, "classpath:/ptc/ptc-config.xml");
        SERVLET_CONTEXT.addInitParameter(ProxyConfigProviderImpl.PROPERTIES_FILE_NAME_INIT_PARAM, "classpath:/ptc/ptc.properties");
        // The loaded context is kept on the shared servlet context, where servlets created later
        // can find it.
        CONTEXT_LOADER.initWebApplicationContext(SERVLET_CONTEXT);
    }

    @AfterClass
    public static void stop() {
        CONTEXT_LOADER.closeWebApplicationContext(SERVLET_CONTEXT);
        server.stop(0);
    }

    @Test
    public void pipeTransformsTheRequestAndTheAnswer() throws Exception {
        // An empty path addresses the proxy's root; the target URL travels encoded in the url
        // parameter.
        MockHttpServletResponse response = proxy("", "url=" + enc(site + "news.html"));

        assertEquals(200, response.getStatus());
        // "#1" means the source was hit once, and the Via value is the header the source received
        // from the proxy.
        assertEquals("/site/news.html #1 via 1.1 portalserver-ptc", response.getContentAsString());
        assertEquals("default", response.getHeader("X-PTC-Pipe"));
        assertEquals("text/plain; charset=UTF-8", response.getHeader("Content-Type"));
        // only the listed headers of the source's answer reach the client
        assertNull(response.getHeader("X-Source-Only"));
    }

    @Test
    public void contentOnlyReturnsTheBodyAlone() throws Exception {
        // With contentOnly the pipe's own headers, such as X-PTC-Pipe, are left out.
        MockHttpServletResponse response = proxy("", "contentOnly=true&url=" + enc(site + "content.html"));

        assertEquals("/site/content.html #1 via 1.1 portalserver-ptc", response.getContentAsString());
        assertNull(response.getHeader("X-PTC-Pipe"));
    }

    @Test
    public void answerComesFromTheCacheUntilRefreshAsksAgain() throws Exception {
        String query = "url=" + enc(site + "cached.html");
        // Both answers show #1, so the second request was served from the cache without reaching
        // the source.
        assertTrue(proxy("", query).getContentAsString().contains("#1"));
        assertTrue(proxy("", query).getContentAsString().contains("#1"));
        // The first refresh goes to the source (#2); the identical second one still shows #2, so
        // repeating the same refresh value does not force another fetch.
        assertTrue(proxy("", query + "&refresh=1").getContentAsString().contains("#2"));
        assertTrue(proxy("", query + "&refresh=1").getContentAsString().contains("#2"));

        // a parameter with two values is another request than one whose single value reads like both
        assertTrue(proxy("", query + "&a=1&a=2").getContentAsString().contains("#3"));
        // Encoding keeps the "=" inside one value, so this request differs from a=1&a=2; #4 shows
        // it reached the source again.
        assertTrue(proxy("", query + "&a=" + enc("1a=2")).getContentAsString().contains("#4"));

        // an error answer of the source is not kept
        String missing = "url=" + enc(site + "missing.html");
        // The source's 404 is passed on. The next request reaches the source again (#2), so
        // nothing was cached.
        assertEquals(404, proxy("", missing).getStatus());
        assertTrue(proxy("", missing).getContentAsString().contains("#2"));
    }

    @Test
    public void clearPtcCacheEmptiesTheNamedCacheOrAll() throws Exception {
        String query = "url=" + enc(site + "cleared.html");
        proxy("", query);

        // An unknown cache id still answers 200 and leaves the cached page in place, so #1 comes
        // back.
        assertEquals(200, proxy("/clear_ptc_cache", "cacheId=noSuchCache").getStatus());
        assertTrue(proxy("", query).getContentAsString().contains("#1"));

        // Without a cacheId every cache is emptied, so the next request reaches the source (#2).
        assertEquals(200, proxy("/clear_ptc_cache", null).getStatus());
        assertTrue(proxy("", query).getContentAsString().contains("#2"));
    }

    @Test
    public void unreachableSourceIsAnsweredFromTheFallbackCacheOrWithAnError() throws Exception {
        // A separate server is started so it can be stopped without breaking the shared one the
        // other tests use.
        HttpServer source = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        source.createContext("/site/", ProxyServletTest::page);
        source.start();
        String sourceSite = "http://localhost:" + source.getAddress().getPort() + "/site/";
        // Fetched once while the source is reachable, so a copy exists for the fallback later.
        proxy("", "url=" + enc(sourceSite + "fallback.html"));
        source.stop(0);

        // Only ptcCache is emptied, so the 200 below must come from another cache.
        proxy("/clear_ptc_cache", "cacheId=ptcCache");
        MockHttpServletResponse stale = proxy("", "url=" + enc(sourceSite + "fallback.html"));
        assertEquals(200, stale.getStatus());
        assertTrue(stale.getContentAsString().contains("/site/fallback.html #1"));

        // A page that was never fetched has no fallback copy, so the unreachable source ends in a
        // 500 that names the data provider.
        MockHttpServletResponse error = proxy("", "url=" + enc(sourceSite + "never.html"));
        assertEquals(500, error.getStatus());
        assertTrue(error.getContentAsString(), error.getContentAsString().contains("Data Provider"));
    }

    @Test
    public void whitelistRefusesOtherHostsAndAnUnknownPipeIsRefused() throws Exception {
        // A host outside the whitelist is refused with a 500 instead of being fetched.
        MockHttpServletResponse refused = proxy("", "url=" + enc("http://example.com/"));
        assertEquals(500, refused.getStatus());
        assertTrue(refused.getContentAsString(), refused.getContentAsString().contains("has been blocked"));

        MockHttpServletResponse noPipe = proxy("", "pipe=noSuchPipe&url=" + enc(site + "news.html"));
        assertEquals(500, noPipe.getStatus());
        assertTrue(noPipe.getContentAsString(), noPipe.getContentAsString().contains("No pipe with the name"));
    }

    @Test
    public void ptcServletPassesTheRequestOnToTheSameProxy() throws Exception {
        int port = server.getAddress().getPort();
        // PTC_URL is a static field, so this setting points every later PtcServlet at this
        // server's forwarding context, not just this one.
        LocalSystem.PTC_URL = "http://localhost:" + port + "/portalserver/proxy/ptc";
        PtcServlet ptcServlet = new PtcServlet();
        // Initialised with the shared servlet context, where the loaded Spring context is kept.
        ptcServlet.init(new MockServletConfig(SERVLET_CONTEXT));
        MockHttpServletRequest request = request("/portalserver/proxy/remote", "url=" + enc(site + "remote.html"));
        request.setServerPort(port);
        MockHttpServletResponse response = new MockHttpServletResponse();

        ptcServlet.service(request, response);

        assertEquals(200, response.getStatus());
        assertEquals("/site/remote.html #1 via 1.1 portalserver-ptc", response.getContentAsString());
        // The same body and pipe header as a direct call, so the request went over HTTP into the
        // same ProxyServlet.
        assertEquals("default", response.getHeader("X-PTC-Pipe"));
    }

    private static MockHttpServletResponse proxy(String path, String query) throws IOException, ServletException {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Every direct call gets the /portalserver/proxy prefix plus an optional sub-path such as
        // /clear_ptc_cache.
        PROXY_SERVLET.service(request("/portalserver/proxy" + path, query), response);
        return response;
    }

    private static MockHttpServletRequest request(String uri, String query) {
        MockHttpServletRequest request = new MockHttpServletRequest(SERVLET_CONTEXT, "GET", uri);
        request.setContextPath("/portalserver");
        request.setQueryString(query);
        // UriComponentsBuilder splits the query but leaves values encoded. Each value is then
        // decoded once, and "+" turns into a space. A repeated name such as a=1&a=2 adds two
        // values.
        UriComponentsBuilder.newInstance().query(query).build().getQueryParams().forEach((name, values) ->
                values.forEach(value -> request.addParameter(name, URLDecoder.decode(value, UTF_8))));
        return request;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, UTF_8);
    }

    /** A page that tells how often it was asked for and the Via header it was sent; "missing" pages are 404. */
    private static void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Counting per path gives each page its own sequence #1, #2 and so on, across all tests.
        int hit = HITS.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        byte[] body = (path + " #" + hit + " via " + exchange.getRequestHeaders().getFirst("Via")).getBytes(UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        exchange.getResponseHeaders().add("X-Source-Only", "yes");
        // Any path containing "missing" answers 404, with the same body shape as other pages.
        exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void toProxyServlet(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // The raw path and query keep their percent-encoding, so request() decodes them exactly
        // once.
        MockHttpServletRequest request = request(uri.getRawPath(), uri.getRawQuery());
        // Every header of the incoming HTTP request is copied, so the proxy sees what PtcServlet
        // sent.
        exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> request.addHeader(name, value)));
        MockHttpServletResponse response = new MockHttpServletResponse();
        try {
            PROXY_SERVLET.service(request, response);
        } catch (ServletException e) {
            // An HttpHandler may throw only IOException, so the ServletException is wrapped.
            throw new IOException(e);
        }
        for (String name : response.getHeaderNames()) {
            // Content-Length is skipped because sendResponseHeaders sets the length itself.
            if (!"Content-Length".equalsIgnoreCase(name)) {
                exchange.getResponseHeaders().put(name, response.getHeaders(name));
            }
        }
        byte[] body = response.getContentAsByteArray();
        // For the JDK server -1 means no body, while 0 would mean chunked encoding, so an empty
        // body must be sent as -1.
        exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
