/*
 * Uploads an archive to the orchestrator as a multipart POST to /import/upload and reports the
 * outcome on the console. -a names the archive, which is sent as the "file" part, and the optional
 * -P gives comma-separated portal names that become repeated p query parameters. Non-2xx answers
 * are printed with their body by a dedicated error handler and end the import with an
 * ExecuteException. A successful answer may list portals that were missing. Since -u and -p are
 * mandatory, -h alone does not pass validation.
 */
package com.galdalor.portal.tools.importer.cli;

import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.HostType;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveImportResponse;
import com.galdalor.portal.tools.importer.RestClientHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

public class ImportArchiveCli extends AbstractCli {
    private static final List<String> MANDATORY_PARAMETERS = Arrays.asList("a", "s", "u", "p");

    protected ImportArchiveCli() {
        super("import-archive");
    }

    @Override
    public String getParameterDescription() {
        return "-s orchestratorurl -a archivefile [-P portalnames] -u username -p password [-h headername:headervalue]";
    }

    @Override
    protected List<String> getMandatoryParameters() {
        return MANDATORY_PARAMETERS;
    }

    @Override
    protected void executeInternal(Map<String, String> argValuesMap) throws ExecuteException {
        final String archiveLocation = argValuesMap.get("a");
        final String portalsToAddToString = argValuesMap.get("P");
        final String username = argValuesMap.get("u");
        final String password = argValuesMap.get("p");
        final String serverUrl = argValuesMap.get("s");
        final String ssoHeader = argValuesMap.get("h");
        // split keeps inner empty entries but drops trailing ones, so "a,,b," gives [a, , b] and
        // still sends an empty p for the middle entry; without -P no query string is added.
        final String[] portalsToAddTo = portalsToAddToString == null ? new String[0] : portalsToAddToString.split(",");

        // Anything thrown during the import, checked or unchecked, is wrapped once more in
        // ExecuteException with the original as cause.
        try {
            importBackbaseArchive(username, password, serverUrl, archiveLocation, portalsToAddTo, ssoHeader);
        } catch (Exception e) {
            throw new ExecuteException("Error importing archive", e);
        }
    }

    private void importBackbaseArchive(String username, String password, String orchestratorUrl, String archiveLocation,
                                       String[] portalsToAddTo, String ssoHeader) throws UnsupportedEncodingException,
            MalformedURLException {
        System.out.println("Starting import of Backbase archive: " + archiveLocation);
        StringBuilder importUrl = new StringBuilder(100).append(orchestratorUrl).append("/import/upload");

        // The query string is "?", then each name but the last followed by "&", then the last
        // without one. E.g. [main, my portal] gives /import/upload?p=main&p=my+portal, since
        // URLEncoder encodes spaces as +.
        if (portalsToAddTo.length > 0) {
            importUrl.append('?');
        }

        for (int i = 0; i < portalsToAddTo.length - 1; i++) {
            importUrl.append("p=").append(URLEncoder.encode(portalsToAddTo[i], "UTF-8")).append('&');
        }

        if (portalsToAddTo.length > 0) {
            importUrl.append("p=").append(URLEncoder.encode(portalsToAddTo[portalsToAddTo.length - 1], "UTF-8"));
        }

        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
        // FileSystemResource does not open the file yet; it is read while the request body is
        // written, so a missing archive fails only at the POST.
        FileSystemResource resource = new FileSystemResource(archiveLocation);

        parts.add("file", resource);

        Host host = Host.fromUrl(orchestratorUrl, HostType.PORTAL_SERVER, username, password);

        final RestTemplate rest = RestClientHelper.createRestAuthenticationTemplate(host, ssoHeader);

        System.out.println("Calling end point " + importUrl);

        // Set before the POST so that any non-2xx response goes through the printing handler
        // instead of RestTemplate's default one.
        rest.setErrorHandler(new ImportBackbaseArchiveResponseErrorHandler());

        final ResponseEntity<BackbaseArchiveImportResponse> response =
                rest.postForEntity(importUrl.toString(), parts, BackbaseArchiveImportResponse.class);

        // On success the answer lists the portals that were missing on import; an empty or blank
        // list means none were missing.
        final String missingPortals = response.getBody().getMissingPortals();

        System.out.println("Import of Backbase archive finished successfully");

        if (StringUtils.hasText(missingPortals)) {
            System.out.println("Some portals were missing on import: " + missingPortals);
        }
    }

    /**
     * Treats every status outside 2xx as an error. handleError prints the status line and the raw
     * UTF-8 body, closes the stream and then throws, so the success message is never reached.
     */
    private static class ImportBackbaseArchiveResponseErrorHandler implements ResponseErrorHandler {
        @Override
        public boolean hasError(final ClientHttpResponse clientHttpResponse) throws IOException {
            if (clientHttpResponse.getStatusCode().series() == HttpStatus.Series.SUCCESSFUL) {
                return false;
            }

            return true;
        }

        @Override
        public void handleError(final ClientHttpResponse clientHttpResponse) throws IOException {
            final InputStream bodyAsStream = clientHttpResponse.getBody();

            System.out.println("Unexpected status code on import: " + clientHttpResponse.getStatusCode() + " " + clientHttpResponse.getStatusText());
            System.out.println("Error message in payload:" + IOUtils.toString(bodyAsStream, "UTF-8"));

            IOUtils.closeQuietly(bodyAsStream);

            throw new ExecuteException("Import failed.");
        }
    }

}
