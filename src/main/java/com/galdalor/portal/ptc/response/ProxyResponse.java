package com.galdalor.portal.ptc.response;

import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.common.Header;
import com.galdalor.portal.ptc.exception.ProxyException;
import com.galdalor.portal.ptc.exception.ProxyResponseException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This is a proxy HTTP response representation class that is used after
 * the actual remote service is called.
 * <p>
 * This class is not mutable. For that purpose, {@link MutableProxyResponse}
 * extends {@link ProxyResponse}, which should be used for making changes to it.
 */
@SuppressWarnings("serial")
public abstract class ProxyResponse implements Serializable, Cloneable {

  /**
   * Stays 0 until setStatusCode is called.
   */
  protected int statusCode;
  protected String statusText;
  protected String responseEncoding;
  protected Map<String, Header> headers = new HashMap<String, Header>();
  protected Map<String, Header> blockedHeaders = new HashMap<String, Header>();
  /**
   * Starts empty, and the setters never store null.
   */
  protected byte[] bodyBytes = new byte[0];

  @Override
  public ProxyResponse clone() throws CloneNotSupportedException {
    
    // super.clone copies the fields shallowly. The header maps are then replaced with copies of
    // every Header, so changing headers on the clone leaves the original alone.
    ProxyResponse proxyResponse = (ProxyResponse) super.clone();
    proxyResponse.statusCode = statusCode;
    proxyResponse.statusText = statusText;
    proxyResponse.responseEncoding = responseEncoding;
    proxyResponse.headers = cloneHeaderMap(headers);
    proxyResponse.blockedHeaders = cloneHeaderMap(blockedHeaders);
    // The body array is shared: changing its contents shows in both objects, while setBody or
    // setBodyBytes on one replaces only its own reference.
    proxyResponse.bodyBytes = bodyBytes;
    
    return proxyResponse;
  }

  /**
   * Keys are copied as they stand (already lowercased). A Header that cannot be cloned becomes an
   * unchecked ProxyException.
   */
  private Map<String, Header> cloneHeaderMap(final Map<String, Header> headerMap) {
    Map<String, Header> cloneMap = new HashMap<String, Header>();

    for (String headerName : headerMap.keySet()) {

      Header header = headerMap.get(headerName);
      try {
        header = header.clone();
      } catch (CloneNotSupportedException e) {
        throw new ProxyException(e);
      }

      cloneMap.put(headerName, header);
    }

    return cloneMap;
  }

  /**
   * @return the statusCode
   */
  public int getStatusCode() {
    return statusCode;
  }

  /**
   * @return the statusText
   */
  public String getStatusText() {
    return statusText;
  }

  /**
   * @return the responseEncoding
   */
  public String getEncoding() {
    // The default is looked up on every call while no encoding is set, so it is never cached here.
    if (StringUtils.isEmpty(responseEncoding)) {
      return ProxyServiceLocator.getResponseDefaultEncoding();
    }
    return responseEncoding;
  }

  /**
   * @return the headers
   */
  public List<Header> getHeaders() {
    // Returns a copy in HashMap order; the Header objects themselves are shared.
    final List<Header> headerValues = new ArrayList<Header>(headers.size());
    for (final Header headerValue : headers.values()) {
      headerValues.add(headerValue);
    }
    return headerValues;
  }

  /**
   * @param headerName name of a header to obtain its value
   * @return header value of the headerName
   */
  public Header getHeader(final String headerName) {
    // A null name returns null without touching the map.
    if (headerName == null) {
      return null;
    }

    return headers.get(StringUtils.lowerCase(headerName));
  }

  /**
   * @return the blocked headers
   */
  public List<Header> getBlockedHeaders() {
    return new ArrayList<Header>(blockedHeaders.values());
  }

  /**
   * @param headerName name of a blocked header to obtain its value
   * @return blocked header value of the headerName
   */
  public Header getBlockedHeader(final String headerName) {
    if (headerName == null) {
      return null;
    }

    return blockedHeaders.get(StringUtils.lowerCase(headerName));
  }

  /**
   * @return the response body, based on its original encoding
   */
  public String getBody() {
    try {
      // Decodes with the encoding in effect now, which may differ from the one used by setBody.
      return new String(bodyBytes, getEncoding());
    } catch (UnsupportedEncodingException e) {
      throw new ProxyResponseException(e);
    }
  }

  /**
   * @return the response body bytes
   */
  public byte[] getBodyBytes() {
    // Returns the internal array, not a copy.
    return bodyBytes;
  }

}
