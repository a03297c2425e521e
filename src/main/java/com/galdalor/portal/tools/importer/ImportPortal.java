/*
 * Triggers a server-side portal import with an authenticated POST that carries no body to a fixed
 * path. The call succeeds only when the server answers 201 Created.
 */
package com.galdalor.portal.tools.importer;

import java.io.UnsupportedEncodingException;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public final class ImportPortal {

  /**
   * One template is shared by every call to importPortal.
   */
  private static RestTemplate REST = new RestTemplate();

  private static final String IMPORT_URL = "/import/files/portal.xml";

  private ImportPortal() {
  }

  public static void importPortal(final String username,
      final String password,
      final String serverUrl)
      throws UnsupportedEncodingException {

    String importUrl = serverUrl + IMPORT_URL;

    HttpEntity httpEntity = RestClientHelper.createAuthorizedHttpEntity(null, username, password,
        "application/xml;charset=UTF-8");

    ResponseEntity<String> response = REST.exchange(importUrl, HttpMethod.POST, httpEntity, String.class);

    System.out.println("REST call result : " + response.getStatusCode());
    // Any other 2xx reply, such as 200, still fails here with expected 201 and actual 200; the
    // default handler throws for 4xx and 5xx replies before this check.
    if (!HttpStatus.CREATED.equals(response.getStatusCode())) {
      throw new HttpResponseException(HttpStatus.CREATED.value(),
          response.getStatusCode().value());
    }
  }
}
