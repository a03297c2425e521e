/*
 * Builds a MutableProxyRequest from an incoming servlet request, so later code can change it
 * before it is sent to the remote service. The request's character encoding, or the configured
 * default, is used to decode the form POST body and the query string of the target URL. That
 * target URL comes from the "url" servlet parameter and is split into a base URL and GET
 * parameters. Only the configured header names are copied, and cookies are rebuilt with name and
 * value only.
 */
package com.galdalor.portal.ptc.request;

import com.galdalor.portal.ptc.exception.ProxyException;
import com.galdalor.portal.ptc.exception.ProxyRequestException;
import com.galdalor.portal.ptc.utils.RequestUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Creates the request objects that are used throughout the lifetime of the proxy request.
 * 
 * @see ProxyRequest
 * @see MutableProxyRequest
 */
public class ProxyRequestFactory {

  private static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded";
  private static final String HTTP_METHOD_POST = "POST";

  /**
   * Used as-is when the constructor receives a null list, so the loop over forwarded headers then
   * copies nothing; a non-null list is kept by reference.
   */
  private List<String> headersToForward = new ArrayList<String>();

  private final String defaultCharacterEncoding;

  public ProxyRequestFactory(final List<String> headersToForward, final String defaultCharacterEncoding) {
    if (headersToForward != null) {
      this.headersToForward = headersToForward;
    }

    // Checking here makes a misconfigured default fail when the factory is built rather than when
    // a request is later decoded with it.
    if (!Charset.isSupported(defaultCharacterEncoding)) {
      throw new ProxyException("invalid request character encoding: [" + defaultCharacterEncoding + "] "
          + "is not supported by the current JVM; check your PTC configuration properties");
    }

    this.defaultCharacterEncoding = defaultCharacterEncoding;
  }

  /**
   * The client's declared encoding wins and is not checked here; an unsupported one surfaces later
   * as a ProxyRequestException when a form POST body is parsed.
   */
  private String getRequestEncoding(final HttpServletRequest request) {
    String encoding = request.getCharacterEncoding();
    if (encoding == null) {
      encoding = defaultCharacterEncoding;
    }
    return encoding;
  }

  /**
   * Creates a new mutable request based on information from an {@link HttpServletRequest}.
   * 
   * @param request servlet request used to initialize the proxy request
   * @return the newly created, mutable proxy request.
   */
  public MutableProxyRequest createMutableProxyRequest(final HttpServletRequest request) {
    final String requestEncoding = getRequestEncoding(request);
    final String requestMethod = request.getMethod();
    final MutableProxyRequest proxyRequest = new MutableProxyRequest(request, requestEncoding);
    // Only POST bodies are read; a form body becomes POST parameters and any other content type is
    // kept as raw bytes. The prefix test is case-sensitive and also matches values such as
    // "application/x-www-form-urlencoded; charset=UTF-8".
    if ((HTTP_METHOD_POST.equals(requestMethod))) {
      final byte[] postBody = readPostBody(request);
      final String contentType = request.getContentType();
      if (contentType != null && contentType.startsWith(CONTENT_TYPE_URLENCODED)) {
        final Map<String, String[]> postParameters = getPostParameters(postBody, requestEncoding);
        proxyRequest.putPostParameterValues(postParameters);
      } else {
        proxyRequest.setPostBody(postBody);
      }
    }
    proxyRequest.setMethod(requestMethod);

    // the target URL (with its query string) comes from the "url" servlet parameter
    final String url = request.getParameter("url");
    proxyRequest.setURL(getURLWithoutQueryString(url));
    proxyRequest.putGetParameterValues(getURLParameters(url, requestEncoding));

    // copy the values of the headers to forward
    for (String headerName : headersToForward) {
      // A null enumeration is skipped; each value is appended under one case-insensitive header
      // key, so repeated headers keep all their values.
      Enumeration headerValues = request.getHeaders(headerName);
      if (headerValues != null) {
        while (headerValues.hasMoreElements()) {
          String headerValue = (String) headerValues.nextElement();
          proxyRequest.addHeaderValue(headerName, headerValue);
        }
      }
    }

    // copy the client cookies
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      // Only name and value are copied, so attributes such as domain, path and max-age are not
      // carried into the proxy request.
      Cookie[] clonedCookies = new Cookie[cookies.length];

      for (int i = 0; i < cookies.length; i++) {

        Cookie cookie = cookies[i];
        clonedCookies[i] = new Cookie(cookie.getName(), cookie.getValue());
      }

      proxyRequest.setCookies(clonedCookies);
    }

    return proxyRequest;
  }

  private byte[] readPostBody(final HttpServletRequest request) {
    try {
      return IOUtils.toByteArray(request.getInputStream());
    } catch (IOException e) {
      throw new ProxyRequestException("could not read request post body");
    }
  }

  private String getURLWithoutQueryString(final String url) {
    return StringUtils.substringBefore(url, "?");
  }

  private Map<String, String[]> getURLParameters(final String url, final String encoding) {
    final Map<String, String[]> getParametersMap = new HashMap<String, String[]>();

    if (url != null) {
      final String parametersString = StringUtils.substringAfter(url, "?");
      try {
        // Unlike the POST body, an unsupported encoding here does not fail; whatever the map holds
        // at that point is returned.
        RequestUtil.parseParameters(getParametersMap, parametersString, encoding);
      }
      catch (UnsupportedEncodingException e) {
        // unsupported encoding: just return the map as it is
      }
    }

    return getParametersMap;
  }

  private Map<String, String[]> getPostParameters(final byte[] postBody, final String encoding) {
    final Map<String, String[]> postParameters = new HashMap<String, String[]>();

    try {
      RequestUtil.parseParameters(postParameters, postBody, encoding);
    }
    catch (UnsupportedEncodingException e) {
      throw new ProxyRequestException(e);
    }

    return postParameters;
  }
}
