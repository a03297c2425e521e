package com.galdalor.portal.ptc.request;

import com.galdalor.portal.ptc.common.Header;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * {@link MutableProxyRequest} allows changes to be made to a {@link ProxyRequest} after
 * it's been created.
 */
@SuppressWarnings("serial")
public class MutableProxyRequest extends ProxyRequest {

  /**
   * Only the servlet request is kept; its parameters, headers and cookies are not read here, so
   * the maps start empty and the cookies start as an empty array.
   */
  public MutableProxyRequest(final HttpServletRequest request, final String characterEncoding) {
    super(characterEncoding);
    this.request = request;
  }

  /**
   * Sets the request URL (without query string parameters).
   * 
   * @param url request URL 
   */
  public void setURL(final String url) {
    this.url = url;
  }

  /**
   * Sets the request method.
   * 
   * @param method HTTP method (GET, POST etc.) 
   */
  public void setMethod(final String method) {
    this.method = method;
  }

  /**
   * Sets the specified GET parameter values for the request.
   * 
   * @param name name of the GET parameter
   * @param values values for the GET parameter
   */
  public void setGetParameterValues(final String name, final String[] values) {
    // Replaces any earlier values for the name; the caller's array is stored as given, so later
    // changes to it show up in this request.
    getParameters.put(name, values);
  }

  /**
   * Sets the specified GET parameter value for the request.
   * 
   * @param name name of the GET parameter
   * @param value value for the GET parameter
   */
  public void setGetParameterValue(final String name, final String value) {
    // Replaces rather than appends; a null value is stored as a one-element array holding null.
    getParameters.put(name, new String[] { value });
  }

  /**
   * Sets the GET parameters for the request.
   * 
   * @param parameters GET parameters map
   */
  public void putGetParameterValues(final Map<String, String[]> parameters) {
    // Merges into the existing map: names in both keep the passed values, and other names are left
    // as they were.
    getParameters.putAll(parameters);
  }

  /**
   * Removes the specified GET parameter.
   * 
   * @param parameterName name of the GET parameter to be removed
   */
  public void removeGetParameter(final String parameterName) {
    getParameters.remove(parameterName);
  }

  /**
   * Removes all GET parameters.
   */
  public void removeAllGetParameters() {
    getParameters.clear();
  }

  /**
   * Sets the specified POST parameter values for the request.
   * 
   * @param name name of the POST parameter
   * @param values values for the POST parameter
   */
  public void setPostParameterValues(final String name, final String[] values) {
    postParameters.put(name, values);
  }

  /**
   * Sets the specified POST parameter value for the request.
   * 
   * @param name name of the POST parameter
   * @param value value for the POST parameter
   */
  public void setPostParameterValue(final String name, final String value) {
    postParameters.put(name, new String[] { value });
  }

  /**
   * Sets the POST parameters for the request.
   * 
   * @param parameters POST parameters map
   */
  public void putPostParameterValues(final Map<String, String[]> parameters) {
    postParameters.putAll(parameters);
  }

  /**
   * Removes the specified POST parameter.
   * 
   * @param parameterName name of the POST parameter to be removed
   */
  public void removePostParameter(final String parameterName) {
    postParameters.remove(parameterName);
  }

  /**
   * Removes all POST parameters.
   */
  public void removeAllPostParameters() {
    postParameters.clear();
  }

  /**
   * Sets the specified header for the request.
   * 
   * @param header the header to set
   */
  public void putHeader(final Header header) {
    final String headerName = header.getName();
    // The key is lowercased so getHeader and removeHeader match any casing; a header whose name
    // differs only in case replaces the earlier one.
    headers.put(StringUtils.lowerCase(headerName), header);
  }

  /**
   * Adds the specified header value to the list of values for the specified header for the request.
   * If the header does not exist, it will be created.
   * 
   * @param headerName name of the header
   * @param headerValue header value
   */
  public void addHeaderValue(final String headerName, final String headerValue) {
    // getHeader lowercases the name, so an existing header matches in any casing, while a new one
    // keeps the caller's casing as its name.
    Header header = getHeader(headerName);

    if (header == null) {
      header = new Header();
      header.setName(headerName);
      putHeader(header);
    }

    // The value is added to the Header held in the map, so the header does not need to be put
    // again.
    header.addValue(headerValue);
  }

  /**
   * Removes the specified header.
   * 
   * @param headerName name of the header to be removed
   */
  public void removeHeader(final String headerName) {
    // Lowercased to match the keys stored by putHeader.
    headers.remove(StringUtils.lowerCase(headerName));
  }

  /**
   * Removes all request headers.
   */
  public void removeAllHeaders() {
    headers.clear();
  }

  /**
   * Sets the POST body for the request.
   * 
   * @param postBody POST body byte array
   */
  public void setPostBody(final byte[] postBody) {
    // Stored as given, not copied; null is accepted and is also the initial value.
    this.postBody = postBody;
  }

  /**
   * Sets the cookies for the request.
   * 
   * @param cookies array of cookies for the request
   */
  public void setCookies(final Cookie[] cookies) {
    // Passing null replaces the empty-array default with null.
    this.cookies = cookies;
  }
  
}
