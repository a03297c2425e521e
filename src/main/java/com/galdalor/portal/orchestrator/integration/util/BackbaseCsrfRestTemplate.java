/*
 * A RestTemplate that attaches a freshly generated CSRF token to every request it creates, sending
 * it both as a cookie and as a header of the same name so that the two copies match. The token is
 * a random UUID made for each request, and the nested configurer keeps no state between calls.
 */
package com.galdalor.portal.orchestrator.integration.util;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.web.client.RestTemplate;

public class BackbaseCsrfRestTemplate extends RestTemplate {

    private CsrfHttpRequestConfigurer requestConfigurer = new CsrfHttpRequestConfigurer();

    public BackbaseCsrfRestTemplate(BufferingClientHttpRequestFactory bufferingClientHttpRequestFactory) {
        super(bufferingClientHttpRequestFactory);
    }

    @Override
    protected ClientHttpRequest createRequest(URI url, HttpMethod method) throws IOException {
        // The request is configured after the factory creates it and before the caller writes the
        // body or sends it.
        ClientHttpRequest request = super.createRequest(url, method);
        requestConfigurer.configure(request);
        return request;
    }

    public static class CsrfHttpRequestConfigurer {

        public static final String CSRF_TOKEN_NAME = "bbCSRF";

        public void configure(ClientHttpRequest request){
            String csrfToken = createNewToken();
            HttpHeaders headers = request.getHeaders();
            addCsrfCookie(csrfToken, headers);
            headers.add(CSRF_TOKEN_NAME, csrfToken);
        }

        private void addCsrfCookie(String csrfToken, HttpHeaders headers) {
            // Only the first Cookie header is read, and set replaces all Cookie headers with a
            // single merged value; e.g. "a=1" becomes "a=1; bbCSRF=" followed by the token, while
            // a blank or missing header gives only the token cookie.
            String cookies = headers.getFirst("Cookie");
            if(StringUtils.isNotBlank(cookies)){
                cookies = cookies + "; ";
            } else {
                cookies = "";
            }
            String csrfCookie = CSRF_TOKEN_NAME + "=" + csrfToken;
            headers.set("Cookie", cookies + csrfCookie);
        }

        private String createNewToken() {
            return UUID.randomUUID().toString();
        }
    }
}
