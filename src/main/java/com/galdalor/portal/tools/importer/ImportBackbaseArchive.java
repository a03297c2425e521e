/*
 * Uploads an archive file to a server's import endpoint as a multipart POST, optionally listing
 * portals to add it to as repeated p query parameters. A custom error handler prints the status
 * and body of any non-2xx reply before making the call fail, and a successful reply body is
 * reported as the portals that were missing.
 */
package com.galdalor.portal.tools.importer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ImportBackbaseArchive {

  private static final String IMPORT_URL = "/import/upload";

  /**
   * portalsToAddTo must not be null because its length is read; an empty array sends the URL with
   * no query string at all.
   */
  public static void importBackbaseArchive(final String username, final String password,
      final String serverUrl, final String archiveLocation, final String[] portalsToAddTo) throws UnsupportedEncodingException, MalformedURLException {

    System.out.println("Starting import of Backbase archive: " + archiveLocation);

    StringBuilder importUrl = new StringBuilder(100).append(serverUrl).append(IMPORT_URL);
    // Builds "?p=x&p=y": every name but the last gets a trailing '&' and the last is added alone,
    // so no separator dangles. For {"a b", "c"} URLEncoder yields "?p=a+b&p=c".
    if (portalsToAddTo.length > 0) {
      importUrl.append('?');
    }

    for (int i = 0; i < portalsToAddTo.length - 1; i++) {
      importUrl.append("p=").append(URLEncoder.encode(portalsToAddTo[i], "UTF-8")).append('&');
    }

    if (portalsToAddTo.length > 0) {
      importUrl.append("p=").append(URLEncoder.encode(portalsToAddTo[portalsToAddTo.length - 1], "UTF-8"));
    }

    MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
    FileSystemResource resource = new FileSystemResource(archiveLocation);

    // Because the value is a Resource, RestTemplate sends the map as multipart/form-data with the
    // archive contents in the part named "file".
    parts.add("file", resource);

    RestTemplate rest = RestClientHelper.createAuthorizedRestTemplate(serverUrl, username, password);

    System.out.println("Calling end point " + importUrl);

    // Replaces the default handler, so non-2xx replies are printed and then postForEntity throws
    // a RestClientException.
    rest.setErrorHandler(new ImportBackbaseArchiveResponseErrorHandler());

    ResponseEntity<String> response = rest.postForEntity(importUrl.toString(), parts, String.class);
    // The body is read as a list of missing portals and printed only if it holds non-whitespace
    // text.
    String missingPortals = response.getBody();

    // Reached only after a 2xx status, because the handler above throws on any other status.
    System.out.println("Import of Backbase archive finished successfully");

    if (StringUtils.hasText(missingPortals)) {
      System.out.println("Some portals were missing on import: " + missingPortals);
    }
  }

  /**
   * Treats every status outside the 2xx series as an error, including 1xx and 3xx.
   */
  private static class ImportBackbaseArchiveResponseErrorHandler implements ResponseErrorHandler {
    @Override
    public boolean hasError(final ClientHttpResponse clientHttpResponse) throws IOException {
      if (clientHttpResponse.getStatusCode().series() != HttpStatus.Series.SUCCESSFUL) {
        return true;
      }
      return false;
    }

    @Override
    public void handleError(final ClientHttpResponse clientHttpResponse) throws IOException {
      // The body is read as UTF-8 and printed with the status, then the stream is closed before
      // throwing, so the caller gets a RestClientException carrying only the status line.
      InputStream bodyAsStream = clientHttpResponse.getBody();
      System.out.println("Unexpected status code on import: " + clientHttpResponse.getStatusCode() + " " + clientHttpResponse.getStatusText());
      System.out.println("Error message in payload:" + IOUtils.toString(bodyAsStream, "UTF-8"));
      IOUtils.closeQuietly(bodyAsStream);
      throw new RestClientException("Unexpected status code on import: " + clientHttpResponse.getStatusCode() + " " + clientHttpResponse.getStatusText());
    }
  }
}
