/*
 * Posts a model XML file to a portal server's "/import/portal.xml" endpoint and fails unless the
 * server answers 201 Created. executeInternal pulls the options and calls importPortal.
 * importPortal reads the whole file into a String, wraps it with the credentials and the XML
 * content type through RestClientHelper, and sends it through a new RestTemplate. If -h was given,
 * addHeaderToTemplate attaches it to that template before the exchange.
 */
package com.galdalor.portal.tools.importer.cli;

import com.galdalor.portal.tools.importer.HttpResponseException;
import com.galdalor.portal.tools.importer.RestClientHelper;
import com.galdalor.portal.tools.importer.util.SsoHeaderRequestInterceptor;

import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * CLI tool for importing model xml into a portal server.
 */
public class ImportPortalModelCli extends AbstractCli {

    /**
     * Content header.
     */
    public static final String XML_CONTENT_HEADER = "application/xml;charset=UTF-8";
    /**
     * Server URL and model file only. When -u, -p or -h is absent, its value arrives as null.
     */
    private static final List<String> MANDATORY_PARAMETERS = Arrays.asList("s", "f");

    /**
     * Create new ImportPortalModelCli instance.
     */
    ImportPortalModelCli() {
        super("import-portal-model");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParameterDescription() {
        return "-s portalserverurl -f modelfile [-u username -p password] [-h headername:headervalue]";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<String> getMandatoryParameters() {
        return MANDATORY_PARAMETERS;
    }

    /**
     * {@inheritDoc}
     * @param pArgValuesMap The options to provide to the importer
     */
    @Override
    protected void executeInternal(final Map<String, String> pArgValuesMap) {

        String username = pArgValuesMap.get("u");
        String password = pArgValuesMap.get("p");

        final String serverUrl = pArgValuesMap.get("s");
        final String filename = pArgValuesMap.get("f");
        final String ssoHeader = pArgValuesMap.get("h");

        try {
            importPortal(username, password, serverUrl, filename, ssoHeader);
        } catch (IOException e) {
            // An IOException from reading the file is rethrown unchecked, since executeInternal
            // declares no checked exceptions.
            throw new RuntimeException("Error importing archive", e);
        }
    }

    public void importPortal(
            final String username,
            final String password,
            final String serverUrl,
            final String filename,
            final String ssoHeader) throws IOException {

        String importUrl = serverUrl + "/import/portal.xml";

        // FileReader decodes the file using the platform default charset.
        FileReader source = new FileReader(filename);

        String payload = IOUtils.toString(source);

        HttpEntity<String> httpEntity = RestClientHelper.createAuthorizedHttpEntity(payload, username,
                password, XML_CONTENT_HEADER);

        RestTemplate restTemplate = new RestTemplate();
        addHeaderToTemplate(restTemplate, ssoHeader);

        // A new RestTemplate's default error handler already throws on 4xx and 5xx. The check
        // below therefore catches the remaining statuses; a 200 OK, for example, becomes
        // HttpResponseException(201, 200).
        ResponseEntity<String> response =
                restTemplate.exchange(importUrl, HttpMethod.POST, httpEntity, String.class);
        if (!HttpStatus.CREATED.equals(response.getStatusCode())) {
            throw new HttpResponseException(HttpStatus.CREATED.value(), response.getStatusCode().value());
        }

    }

    private void addHeaderToTemplate(final RestTemplate restTemplate , final String ssoHeader) {

        if (ssoHeader == null) {
            return;
        }
        // For "X-Token:abc" the name is "X-Token" and the value "abc". Without -h the method
        // returns above, and the template gets no extra interceptor.
        String[] namevalue = ssoHeader.split(":");
        String headerName = namevalue[0];
        String headerValue = namevalue[1];
        SsoHeaderRequestInterceptor ssoInterceptor = new SsoHeaderRequestInterceptor(headerName, headerValue);
        restTemplate.getInterceptors().add(ssoInterceptor);
    }
}
