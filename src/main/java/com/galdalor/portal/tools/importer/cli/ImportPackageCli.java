/*
 * Uploads an archive file to a portal server's package import endpoint as a multipart form and
 * reports the outcome on the console. executeInternal reads the options, builds the form with the
 * archive under "package" and any portal names under "p", and posts it through the template from
 * createRestTemplate. Non-2xx statuses never reach handleResponse, because the private error
 * handler prints details and throws first. A 2xx body is read as an ImportResponse, and its level
 * decides between a success line and an ExecuteException.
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

public class ImportPackageCli extends AbstractCli {

    /**
     * Create new ImportPackageCli instance.
     */
    public ImportPackageCli() {
        super("import-package");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<String> getMandatoryParameters() {
        // Only the archive and the server URL are required. When -u, -p or -h is absent, its value
        // arrives as null and is passed on unchanged.
        return Arrays.asList("f", "s");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParameterDescription() {
        return "-f archivefile -s serverurl [-u username -p password | -h headername:headervalue] [-P portalNames]";
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void executeInternal(final Map<String, String> pArgValuesMap) throws ExecuteException {
        String username = pArgValuesMap.get("u");
        String password = pArgValuesMap.get("p");
        final String serverUrl = pArgValuesMap.get("s");
        final String filename = pArgValuesMap.get("f");
        final String ssoHeader = pArgValuesMap.get("h");

        // Handle parameters
        FileSystemResource importPackage = new FileSystemResource(filename);
        MultiValueMap<String, Object> uploadParts = new LinkedMultiValueMap<String, Object>();
        // FileSystemResource does not check the path. The file is opened only when the body is
        // written during the post, so a missing archive fails there and not here.
        uploadParts.add("package", importPackage);
        if (pArgValuesMap.containsKey("P")) {
            final String names = pArgValuesMap.get("P");
            // A comma-separated value such as "a,b" becomes one "p" part per name, as the server
            // binds them to its p array; names after one -P ("-P a b") arrive comma-joined from the
            // argument parser, and a repeated -P keeps only the names after the last one.
            String[] portalNames = names.split(",");
            // put, not add, so the "p" list holds exactly these names. This form key has no link
            // to the -p password option read above.
            uploadParts.put("p", Arrays.<Object>asList(portalNames));
        }

        // Make the call
        RestTemplate rest = createRestTemplate(username, password, serverUrl, ssoHeader);
        String importUrl = serverUrl + "/import/package";
        ResponseEntity<ImportResponse> responseEntity =
                rest.postForEntity(importUrl.toString(), uploadParts, ImportResponse.class);

        // Handle response
        ImportResponse importResponse = responseEntity.getBody();
        // Only 2xx responses reach this line, since the error handler throws on every other
        // status.
        handleResponse(importResponse);
    }

    private void handleResponse(final ImportResponse importResponse) throws ExecuteException {
        String responseMessage = importResponse.getMessage();
        // A WARNING level fails the command just as ERROR does. Only the other levels print the
        // success line, with the server's message in parentheses.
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
       Host host = Host.fromUrl(serverUrl, HostType.PORTAL_SERVER, username, password);
       RestTemplate rest = RestClientHelper.createRestAuthenticationTemplate(host, ssoHeader);
       rest.setErrorHandler(new ImportPackageResponseErrorHandler());
       return rest;
    }

    /**
     * Treats any status outside the 2xx series, 3xx included, as an error. handleError then runs
     * before RestTemplate tries to convert the body into an ImportResponse.
     */
    private static class ImportPackageResponseErrorHandler implements ResponseErrorHandler {
        @Override
        public boolean hasError(final ClientHttpResponse clientHttpResponse) throws IOException {
            if (clientHttpResponse.getStatusCode().series() == HttpStatus.Series.SUCCESSFUL) {
                return false;
            }
            return true;
        }

        @Override
        public void handleError(final ClientHttpResponse clientHttpResponse) throws IOException {
            // Both branches end in the same ExecuteException. A 409 prints only a hint and leaves
            // the body unread.
            if (HttpStatus.CONFLICT.equals(clientHttpResponse.getStatusCode())) {
                System.out.println(
                        "\nReceived CONFLICT on import; if the item already exists, specify -o true to overwrite.\n");
            } else {
                InputStream bodyAsStream = clientHttpResponse.getBody();
                System.out.println("Unexpected status code on import: " + clientHttpResponse.getStatusCode() + " " +
                        clientHttpResponse.getStatusText());
                // The body is decoded as UTF-8 whatever charset the response declares.
                // closeQuietly swallows close errors, so the ExecuteException below is what
                // reaches the caller.
                System.out.println("Error message in payload:" + IOUtils.toString(bodyAsStream, "UTF-8"));
                IOUtils.closeQuietly(bodyAsStream);
            }
            throw new ExecuteException("Import failed.");
        }
    }
}
