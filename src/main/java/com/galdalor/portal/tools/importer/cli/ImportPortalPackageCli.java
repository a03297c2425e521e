/*
 * Uploads an archive to one named portal on a portal server and reports the outcome on the
 * console. The portal name is the last path segment after "/import/package/". executeInternal
 * builds a multipart form holding only the archive under "package" and posts it through a
 * template. That template's error handler turns every non-2xx status into printed details plus an
 * ExecuteException. For 2xx replies, the ImportResponse level decides between a success line and
 * an ExecuteException.
 */
package com.galdalor.portal.tools.importer.cli;

import com.galdalor.portal.foundation.presentation.model.ImportResponse;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.HostType;
import com.galdalor.portal.tools.importer.RestClientHelper;

import java.io.IOException;
import java.io.InputStream;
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
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

public class ImportPortalPackageCli extends AbstractCli {

    /**
     * Create new ImportPortalPackageCli instance.
     */
    public ImportPortalPackageCli() {
        super("import-portal-package");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<String> getMandatoryParameters() {
        // Username and password are not mandatory here, as the description lists them as
        // optional beside the header.
        return Arrays.asList("f", "s", "P");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParameterDescription() {
        return "-f archivefile -s serverurl -P portalName [-u username -p password | -h headername:headervalue]";
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void executeInternal(final Map<String, String> pArgValuesMap) {
        String username = pArgValuesMap.get("u");
        String password = pArgValuesMap.get("p");
        final String serverUrl = pArgValuesMap.get("s");
        final String filename = pArgValuesMap.get("f");
        final String portalname = pArgValuesMap.get("P");
        final String ssoHeader = pArgValuesMap.get("h");

        // Handle parameters
        FileSystemResource importPackage = new FileSystemResource(filename);
        MultiValueMap<String, Object> uploadParts = new LinkedMultiValueMap<String, Object>();
        // Unlike import-package, the portal name goes into the URL here, so the form carries no
        // "p" part.
        uploadParts.add("package", importPackage);

        // Make the call
        RestTemplate rest = createRestTemplate(username, password, serverUrl, ssoHeader);
        String importUrl = serverUrl + "/import/package/" + portalname;
        ResponseEntity<ImportResponse> responseEntity = rest.postForEntity(importUrl.toString(), uploadParts,
                ImportResponse.class);

        // Handle response
        ImportResponse importResponse = responseEntity.getBody();
        // Reached only for 2xx responses. handleResponse throws ExecuteException without a throws
        // clause, which shows that exception is unchecked.
        handleResponse(importResponse);
    }

    private void handleResponse(final ImportResponse importResponse) {
        String responseMessage = importResponse.getMessage();
        // WARNING counts as a failure just as ERROR does. Any other level prints the server's
        // message as a success.
        switch (importResponse.getLevel()) {
            case ERROR:
                throw new ExecuteException("Error during import: " + responseMessage);
            case WARNING:
                throw new ExecuteException("Import warning: " + responseMessage);
            default:
                System.out.println("Import successful (" + responseMessage + ")");
        }
    }

    private RestTemplate createRestTemplate(
            final String username,
            final String password,
            final String serverUrl,
            final String ssoHeader
    ) {
       // Host.fromUrl receives the credentials as given, null when -u or -p is absent. The helper
       // receives the raw -h text.
       Host host = Host.fromUrl(serverUrl, HostType.PORTAL_SERVER, username, password);
       RestTemplate rest = RestClientHelper.createRestAuthenticationTemplate(host, ssoHeader);
       rest.setErrorHandler(new ImportPackageResponseErrorHandler());
       return rest;
    }

    private static class ImportPackageResponseErrorHandler implements ResponseErrorHandler {
        @Override
        public boolean hasError(final ClientHttpResponse clientHttpResponse) throws IOException {
            // Any status outside 2xx, 3xx included, makes RestTemplate call handleError instead of
            // converting the body.
            if (clientHttpResponse.getStatusCode().series() == HttpStatus.Series.SUCCESSFUL) {
                return false;
            }
            return true;
        }

        @Override
        public void handleError(final ClientHttpResponse clientHttpResponse) throws IOException {
            // A 409 prints only a hint and leaves the body unread. Any other status prints the
            // code, the reason and the body. Either way, the same ExecuteException ends the call.
            if (HttpStatus.CONFLICT.equals(clientHttpResponse.getStatusCode())) {
                System.out.println(
                        "\nReceived CONFLICT on import; if the item already exists, specify -o true to overwrite.\n");
            } else {
                InputStream bodyAsStream = clientHttpResponse.getBody();
                System.out.println("Unexpected status code on import: " + clientHttpResponse.getStatusCode() + " " +
                        clientHttpResponse.getStatusText());
                System.out.println("Error message in payload:" + IOUtils.toString(bodyAsStream, "UTF-8"));
                // The body was decoded as UTF-8 regardless of its declared charset. closeQuietly
                // swallows close errors, so the ExecuteException below is what the caller sees.
                IOUtils.closeQuietly(bodyAsStream);
            }
            throw new ExecuteException("Import failed.");
        }
    }
}
