/*
 * Downloads a named portal's XML export from a server with an authenticated GET and saves the
 * response body to a local file, overwriting it.
 */
package com.galdalor.portal.tools.importer;

import com.galdalor.portal.tools.importer.util.ImportExportUtil;

import java.io.UnsupportedEncodingException;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public final class ExportPortal {

  /**
   * One template is shared by every call to exportPortal.
   */
  private static RestTemplate REST = new RestTemplate();

  private static final String EXPORT_URL = "/export/portal.xml";

  private ExportPortal() {
  }

  public static void exportPortal(final String username,
      final String password,
      final String serverUrl,
      final String portalName,
      final String exportedPortalFilename)
      throws UnsupportedEncodingException {

    HttpEntity httpEntity = RestClientHelper.createAuthorizedHttpEntity(null, username, password,
        "application/xml;charset=UTF-8");
    String exportUrl = serverUrl + "/export/portal.xml";
    // The portal name becomes a query parameter: a server URL S and portal "main" give
    // S/export/portal.xml?portalName=main.
    ResponseEntity<String> response = REST.exchange(exportUrl + "?portalName=" + portalName, HttpMethod.GET, httpEntity, String.class);
    // The default RestTemplate error handler throws on 4xx and 5xx replies, so the file is written
    // only for other statuses.
    ImportExportUtil.writeToFile(exportedPortalFilename, response.getBody());
  }
}
