/*
 * Decides which package-download responses are errors, namely any status outside the 2xx range,
 * and turns them into exceptions for ExportPackageCli.
 */
package com.galdalor.portal.tools.importer.cli;

import com.galdalor.portal.foundation.domain.model.ErrorMessage;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.web.client.ResponseErrorHandler;

/**
* Handle download package errors
*/
class ExportPackageErrorHandler implements ResponseErrorHandler {
    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        if (response.getStatusCode().series().equals(HttpStatus.Series.SUCCESSFUL)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        // A 501 carries an XML ErrorMessage body, which is read with JAXB so the server's own text
        // reaches the user as an UnsupportedOperationException; every other error status becomes
        // an ExecuteException holding only the status text.
        if (response.getStatusCode().equals(HttpStatus.NOT_IMPLEMENTED)) {
            // graciously handle to the user
            ErrorMessage error = (ErrorMessage) new Jaxb2RootElementHttpMessageConverter()
                    .read(ErrorMessage.class, response);
            throw new UnsupportedOperationException(error.getMessage());
        }

        throw new ExecuteException(response.getStatusText());
    }
}
