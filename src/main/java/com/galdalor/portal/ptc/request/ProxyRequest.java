package com.galdalor.portal.ptc.request;

import com.galdalor.portal.ptc.common.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * This is a proxy HTTP request representation class that is used until
 * the actual request to the remote service is executed.
 * <p>
 * This class is not mutable. For that purpose, {@link MutableProxyRequest}
 * extends {@link ProxyRequest}, which should be used for making changes to it.
 */
@SuppressWarnings("serial")
public abstract class ProxyRequest {

  protected HttpServletRequest request;
  /**
   * Stays "GET" until setMethod is called.
   */
  protected String method = "GET";
  protected String url;
  /**
   * An empty array means callers can iterate without a null check, unless setCookies(null) is
   * called.
   */
  protected Cookie[] cookies = new Cookie[0];
  /**
   * Keys are lowercased header names; each Header keeps its name in the original case.
   */
  protected Map<String, Header> headers = new HashMap<String, Header>();
  protected Map<String, String[]> getParameters = new HashMap<String, String[]>();
  protected Map<String, String[]> postParameters = new HashMap<String, String[]>();
  /**
   * Stays null until setPostBody is called.
   */
  protected byte[] postBody;

  /**
   * This is fixed at construction; no setter exists, even in the subclass.
   */
  private final String characterEncoding;

  public ProxyRequest(final String characterEncoding) {
    this.characterEncoding = characterEncoding;
  }

  /**
   * @return the servlet request
   */
  public HttpServletRequest getRequest() {
    return request;
  }

  /**
   * @return HTTP method (GET, POST etc.)
   */
  public String getMethod() {
    return method;
  }

  /**
   * @return request URL (without query string parameters)
   */
  public String getURL() {
    return url;
  }

  /**
   * @return GET parameters map
   */
  public Map<String, String[]> getGetParameters() {
    // Returns the live map, so changes made through it alter this request.
    return getParameters;
  }

  /**
   * Retrieves the specified GET parameter value.
   * 
   * @param name name of the GET parameter
   * @return the first available value for the GET parameter
   */
  public String getGetParameterValue(final String name) {
    final String[] values = getParameters.get(name);
    // A missing name, an empty array and a stored null value all give null.
    if (values != null && values.length > 0) {
      return values[0];
    }
    return null;
  }

  /**
   * Retrieves the specified GET parameter values.
   * 
   * @param name name of the GET parameter
   * @return the values for the specified GET parameter
   */
  public String[] getGetParameterValues(final String name) {
    // Returns the stored array itself, or null when the name is absent.
    return getParameters.get(name);
  }

  /**
   * @return POST parameters map
   */
  public Map<String, String[]> getPostParameters() {
    return postParameters;
  }

  /**
   * Retrieves the specified POST parameter value.
   * 
   * @param name name of the POST parameter
   * @return the first available value for the POST parameter
   */
  public String getPostParameterValue(final String name) {
    final String[] values = postParameters.get(name);
    if (values != null && values.length > 0) {
      return values[0];
    }
    return null;
  }

  /**
   * Retrieves the specified POST parameter values.
   * 
   * @param name name of the POST parameter
   * @return the values for the specified POST parameter
   */
  public String[] getPostParameterValues(final String name) {
    return postParameters.get(name);
  }

  /**
   * @return the request headers
   */
  public List<Header> getHeaders() {
    // Returns a copy, so changing the list does not affect the request; the order follows the
    // HashMap, not insertion.
    return new ArrayList<Header>(headers.values());
  }

  /**
   * Retrieves the specified header.
   * 
   * @param name name of the header
   */
  public Header getHeader(final String name) {
    // Case-insensitive lookup, matching the lowercased keys.
    return headers.get(StringUtils.lowerCase(name));
  }

  /**
   * @return the POST body
   */
  public byte[] getPostBody() {
    return postBody;
  }

  /**
   * @return character encoding used for this request
   */
  public String getEncoding() {
    return characterEncoding;
  }

  /**
   * @return the cookies for the request
   */
  public Cookie[] getCookies() {
    return cookies;
  }
}
