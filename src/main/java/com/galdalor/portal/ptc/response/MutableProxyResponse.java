package com.galdalor.portal.ptc.response;

import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.common.Header;
import com.galdalor.portal.ptc.exception.ProxyResponseException;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

/**
 * {@link MutableProxyResponse} allows changes to be made to a {@link ProxyResponse}
 * after it's been created.
 */
@SuppressWarnings("serial")
public class MutableProxyResponse extends ProxyResponse {

  /**
   * Relies on ProxyResponse.clone for the header-map copies; only the return type is narrowed.
   */
  @Override
  public MutableProxyResponse clone() throws CloneNotSupportedException {
    return (MutableProxyResponse) super.clone();
  }

  /**
   * Sets the status code for the response.
   * 
   * @param statusCode the statusCode to set
   */
  public void setStatusCode(final int statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * Sets the status text for the response.
   * 
   * @param statusText the statusText to set
   */
  public void setStatusText(final String statusText) {
    this.statusText = statusText;
  }

  /**
   * Sets the encoding used for the response.
   * 
   * @param responseEncoding the responseEncoding to set
   */
  public void setEncoding(final String responseEncoding) {
    this.responseEncoding = responseEncoding;
  }

  /**
   * Sets the specified header for the response.
   * 
   * @param header the header to set
   */
  public void putHeader(final Header header) {
    // Same lowercased-key rule as getHeader, so headers differing only in case replace each other.
    headers.put(StringUtils.lowerCase(header.getName()), header);
  }

  /**
   * Adds the specified header value to the list of values for the specified header for the response.
   * If the header does not exist, it will be created.
   * 
   * @param headerName name of the header
   * @param headerValue header value
   */
  public void addHeaderValue(final String headerName, final String headerValue) {
    Header header = getHeader(headerName);

    if (header == null) {
      header = new Header();
      header.setName(headerName);
      // Stored under the same lowercased key that putHeader would use.
      headers.put(StringUtils.lowerCase(headerName), header);
    }

    header.addValue(headerValue);
  }

  /**
   * Removes the specified header.
   * 
   * @param headerName name of the header to be removed
   */
  public void removeHeader(final String headerName) {
    headers.remove(StringUtils.lowerCase(headerName));
  }

  /**
   * Removes all response headers.
   */
  public void removeAllHeaders() {
    headers.clear();
  }

  /**
   * Sets the specified blocked header for the response.
   * 
   * @param blockedHeader the blocked header to set
   */
  public void putBlockedHeader(final Header blockedHeader) {
    final String blockedHeaderName = blockedHeader.getName();
    // Blocked headers are kept apart from headers, but follow the same lowercased-key rule.
    blockedHeaders.put(StringUtils.lowerCase(blockedHeaderName), blockedHeader);
  }

  /**
   * Adds the specified blocked header value to the list of values for the specified blocked header for the response.
   * If the blocked header does not exist, it will be created.
   * 
   * @param headerName name of the blocked header
   * @param headerValue blocked header value
   */
  public void addBlockedHeaderValue(final String headerName, final String headerValue) {
    // Matches an existing blocked header in any casing; a new one keeps the caller's casing.
    Header header = getBlockedHeader(headerName);

    if (header == null) {
      header = new Header();
      header.setName(headerName);
      putBlockedHeader(header);
    }

    header.addValue(headerValue);
  }

  /**
   * Removes the specified blocked header.
   * 
   * @param headerName name of the blocked header to be removed
   */
  public void removeBlockedHeader(final String headerName) {
    blockedHeaders.remove(StringUtils.lowerCase(headerName));
  }

  /**
   * Removes all blocked response headers.
   */
  public void removeAllBlockedHeaders() {
    blockedHeaders.clear();
  }

  /**
   * Sets the body for the response, encoded with the response encoding.
   * A null body results in an empty body.
   * 
   * @param body the response body String
   */
  public void setBody(final String body) {
    if (body == null) {
      // An empty array, not null, so getBody and getBodyBytes never see null from this setter.
      bodyBytes = new byte[0];
      return;
    }

    try {
      // Encoded with the encoding in effect now. A later setEncoding does not re-encode the bytes,
      // and getBody then decodes them with the new encoding.
      bodyBytes = body.getBytes(getEncoding());
    }
    catch (UnsupportedEncodingException e) {
      // The checked exception is wrapped so callers need not declare it.
      throw new ProxyResponseException(e);
    }
  }

  /**
   * Sets the body bytes for the response.
   * 
   * @param bodyBytes the body bytes
   */
  public void setBodyBytes(final byte[] bodyBytes) {
    if (bodyBytes == null) {
      // Normalised so the body is never null.
      this.bodyBytes = new byte[0];
    } else {
      this.bodyBytes = bodyBytes;
    }
  }

  /**
   * Adds the Content-Type header to a response object.
   * 
   * @param mimeType the MIME type
   * @param charSet the character set
   */
  public void addContentTypeHeader(final String mimeType, final String charSet) {
    if (mimeType == null) {
      throw new IllegalArgumentException("The [mimeType] parameter must not be null");
    }

    final Header header = new Header();
    header.setName("Content-Type");

    String usedCharSet = charSet;
    // A null or empty charSet falls back to the configured default.
    if (StringUtils.isEmpty(charSet)) {
      usedCharSet = ProxyServiceLocator.getResponseDefaultEncoding();
    }

    // For example, "text/html" and "UTF-8" give "text/html; charset=UTF-8"; any earlier
    // Content-Type header is replaced whole.
    header.addValue(mimeType + "; charset=" + usedCharSet);

    putHeader(header);

    // The encoding is kept equal to the header charset, so setBody called afterwards encodes to
    // match; a body set earlier keeps its old bytes.
    setEncoding(usedCharSet);
  }

}
