/*
 * Exports a whole portal in two requests to the orchestrator and streams the result to the file
 * named by -f. It first posts an export request built from -i, -C and -g to /export/exportrequests
 * and receives an identifier. It then downloads /export/files/<identifier> straight to disk with
 * an octet-stream Accept header. A custom error handler turns failed responses into
 * ExecuteException, UsageException or Spring's default exceptions. The download is timed so that
 * its size and duration can be printed at the end.
 */
package com.galdalor.portal.tools.importer.cli;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.model.ErrorMessage;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.HostType;
import com.galdalor.portal.orchestrator.domain.importexport.ExportRequestHolder;
import com.galdalor.portal.orchestrator.domain.importexport.ExportResponse;
import com.galdalor.portal.orchestrator.domain.importexport.PortalExportRequest;
import com.galdalor.portal.tools.importer.RestClientHelper;
import com.galdalor.portal.tools.importer.UsageException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.util.StopWatch;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

/**
 * Export a portal and save it to a file
 */
public class ExportPortalCli extends AbstractCli {
    private final static StrictLogger LOGGER = LoggerFactory.BB.logger(ExportPortalCli.class);
    private final static List<String> MANDATORY_PARAMETERS = Arrays.asList("i", "f", "s", "u", "p");

    /**
     * Shared, stateless callback used only for the file download; it asks the server for the raw
     * binary export.
     */
    private static final RequestCallback ACCEPT_CALLBACK = new RequestCallback() {
        @Override
        public void doWithRequest(final ClientHttpRequest request) throws IOException {
            request.getHeaders().set("Accept", "application/octet-stream");
        }
    };

    ExportPortalCli() {
        super("export-portal");
    }

    @Override
    protected List<String> getMandatoryParameters() {
        return MANDATORY_PARAMETERS;
    }

    @Override
    public String getParameterDescription() {
        return "-i portalname -f exportFilename -s orchestratorUrl -u username -p password [-h headername:headervalue] [-C] [-g]";
    }

    /**
     * Builds an {@link PortalExportRequest} based on flags passed in to the method.
     * Overriding ExportPortalCli and implementing this flag can be used to add flags to the export request.
     */
    protected PortalExportRequest buildExportRequest(Map<String, String> argValuesMap) {
        final String portalName = argValuesMap.get("i");
        // These are presence-only flags: -C or -g count as set whatever value follows, since only
        // containsKey is checked.
        final boolean includeGroups = argValuesMap.containsKey("g");
        final boolean includeContent = argValuesMap.containsKey("C");

        final PortalExportRequest exportRequest = new PortalExportRequest(
                portalName, includeContent, includeGroups, false);

        return exportRequest;
    }

    @Override
    protected void executeInternal(Map<String, String> argValuesMap) throws ExecuteException {
        final String exportedFilename = argValuesMap.get("f");
        final String username = argValuesMap.get("u");
        final String password = argValuesMap.get("p");
        final String orchestratorUrl = argValuesMap.get("s");
        final String ssoHeader = argValuesMap.get("h");
        final boolean includeContent = argValuesMap.containsKey("C");
        final boolean includeGroups = argValuesMap.containsKey("g");

        final Host host = Host.fromUrl(orchestratorUrl, HostType.PORTAL_SERVER, username, password);

        final RestTemplate rest = RestClientHelper.createRestAuthenticationTemplate(host, ssoHeader);

        // Only handleError is replaced; which statuses count as errors still comes from
        // DefaultResponseErrorHandler, that is 4xx and 5xx.
        rest.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public void handleError(ClientHttpResponse response) throws IOException {
                // A 404 on the orchestrator URL is reported as the orchestrator being down, not as
                // a missing resource.
                if (response.getStatusCode() == HttpStatus.NOT_FOUND)
                    throw new ExecuteException("Orchestrator is down");

                // Other errors are expected to carry an XML ErrorMessage; if the body cannot be
                // read or parsed, the default handler raises Spring's standard HTTP exception
                // instead.
                try {
                    ErrorMessage error = (ErrorMessage) new Jaxb2RootElementHttpMessageConverter()
                            .read(ErrorMessage.class, response);
                    throw new UsageException(error.getMessage());
                } catch (IOException | HttpMessageNotReadableException e) {
                    super.handleError(response);
                }
            }
        });

        // The hook's result is then forced to match -C and -g, so an override can change other
        // fields of the request but not these two.
        final PortalExportRequest exportRequest = buildExportRequest(argValuesMap);
        exportRequest.setIncludeContent(includeContent);
        exportRequest.setIncludeGroups(includeGroups);

        final ExportRequestHolder holder = new ExportRequestHolder(exportRequest);

        final ExportResponse exportResponse;

        // The identifier in this response links the queued export to the file downloaded below.
        exportResponse = rest.postForObject(orchestratorUrl + "/export/exportrequests", holder, ExportResponse.class);

        rest.getMessageConverters().add(new ByteArrayHttpMessageConverter());

        // System.exit ends the JVM, so the identifier lookup below is never reached with a null
        // response.
        if (exportResponse == null) {
            System.out.println("Error contacting orchestrator. Make sure that URL is correct");
            System.exit(1);
        }

        final String url = orchestratorUrl + "/export/files/" + exportResponse.getIdentifier();
        LOGGER.debug("Downloading " + url);
        final StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The extractor writes the body to the file as it arrives instead of holding the whole
        // export in memory; the stopwatch times only this download, not the export request.
        rest.execute(url, HttpMethod.GET, ACCEPT_CALLBACK, new FileResponseExtractor(new File(exportedFilename)));

        stopWatch.stop();

        // Calculate the size of the resulting file
        final String size = FileUtils.byteCountToDisplaySize(new File(exportedFilename).length());

        // Get the time it took to download the export
        final String durationString = DurationFormatUtils.formatDurationWords(stopWatch.getTotalTimeMillis(), true, true);
        // Example: a 1,500,000-byte file shows as "1 MB" because byteCountToDisplaySize rounds
        // down to whole units, and 65,000 ms shows as "1 minute 5 seconds" with zero-valued
        // leading and trailing units dropped.
        System.out.println("Finished downloading " + exportedFilename + ". " + size + ".  Took " + durationString);
    }


    /**
     * Streams a response body into a fixed target file and returns null, since the data lives in
     * the file and the caller ignores the result.
     */
    private static class FileResponseExtractor implements ResponseExtractor<Object> {
        private final File file;

        private File file() {
            return file;
        }

        private FileResponseExtractor(final File file) {
            this.file = file;
        }

        @Override
        public Object extractData(final ClientHttpResponse response) throws IOException {
            final InputStream is = response.getBody();
            final OutputStream os = new BufferedOutputStream(new FileOutputStream(file()));

            // copyLarge counts bytes in a long, so bodies over 2 GB are copied in full.
            IOUtils.copyLarge(is, os);

            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);

            return null;
        }
    }

}
