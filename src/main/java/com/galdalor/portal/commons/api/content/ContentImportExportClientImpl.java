/*
 * Sends content export, import, delete, clear and cancel requests to a remote content services
 * host over REST. Each public method builds a fresh authenticated RestTemplate from the
 * ContentHost and appends a fixed admin path, and usually a repository name, to
 * ContentHost.getUrl(). Some methods also add a query string of options before posting the
 * payload. A RestClientException is logged with an error event and rethrown as
 * ContentServicesCommunicationException with the original as its cause. importContent and
 * importSharedContent also attach the shared ImportExportErrorHandler, which tries to read an XML
 * error message from a failed response before it falls back to the HTTP status text.
 */
package com.galdalor.portal.commons.api.content;

import com.galdalor.portal.commons.api.content.exception.ContentServicesCommunicationException;
import com.galdalor.portal.commons.api.content.logging.LogEvents;
import com.galdalor.portal.commons.api.content.util.RestUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ContentImportExportClientImpl implements ContentImportExport
{
    /**
     * One handler instance, holding one JAXB converter, is shared by every call on this client and
     * is attached to the new RestTemplate in importContent and importSharedContent.
     */
    private final ResponseErrorHandler responseErrorHandler = new ImportExportErrorHandler();

    /**
     * Endpoint paths relative to ContentHost.getUrl(), which ends with a slash. Most are followed
     * directly by a repository name, hence their trailing slash, while CS_IMPORT_SHARED_URL and
     * CS_STOP_IMPORT_URL are used on their own.
     */
    public static final String CS_EXPORT_URL = "admin/export/";
    public static final String CS_REPO_EXPORT_URL = "admin/exportRepository/";
    public static final String CS_REPO_IMPORT_URL = "admin/importRepository/";
    public static final String CS_IMPORT_URL = "admin/import/";
    public static final String CS_IMPORT_SHARED_URL = "admin/importSharedContent/";
    public static final String CS_DELETE_URL = "admin/delete/";
    public static final String CS_CLEAR_REPOSITORY_URL = "admin/clearRepository/";
    public static final String CS_STOP_IMPORT_URL = "admin/stopImport";

    private static final StrictLogger LOGGER = LoggerFactory.CM.logger( ContentImportExportClientImpl.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] exportContent( final ContentHost pContentHost, final ContentRefs pContentRefs, final Options pOptions )
    {
        final String repository = pContentHost.getRepository();
        LOGGER.debug( "exportContent({})", pContentHost.getUrl() );

        RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( pContentHost );
        String requestAddress = pContentHost.getUrl() + CS_EXPORT_URL + repository;
        if ( pOptions != null )
        {
            // Each optional-meta value becomes its own om=value pair, joined by commas rather than
            // ampersands; values ["a","b"] fill the buffer with "om=a,om=b," and give the query
            // "?om=a,om=b". A null or empty array leaves the address unchanged.
            String[] optionalMeta = pOptions.getOptions( Options.OPTIONALMETA );
            StringBuffer optionalMetaBuffer = new StringBuffer();
            if ( optionalMeta != null && optionalMeta.length > 0 )
            {
                for ( String om : optionalMeta )
                {
                    optionalMetaBuffer.append( Options.OPTIONALMETA ).append( '=' ).append( om ).append( ',' );
                }
                // Drops the trailing comma; an empty array adds no query string.
                requestAddress += "?" + optionalMetaBuffer.substring( 0, optionalMetaBuffer.length() - 1 );
            }
        }
        try
        {
            // The ContentRefs object is the request body and the raw reply bytes are the result; a
            // null body is replaced by an empty array, so this method returns either bytes or an
            // exception, never null.
            byte[] response = restTemplate.postForObject( requestAddress, pContentRefs, byte[].class );
            if ( response == null )
            {
                response = new byte[0];
            }
            return response;
        }
        catch ( RestClientException e )
        {
            // The message and the original exception are both carried into the rethrown exception,
            // so callers still see the underlying failure.
            LOGGER.error( LogEvents.ERROR.CONTENT_EXPORT_CS_SERVER_ERROR, e.getMessage() );
            throw new ContentServicesCommunicationException( e.getMessage(), e );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] exportRepository( final ContentHost contentHost, final String repositoryName, final boolean optionalMeta,
                                    final boolean transactional )
    {
        RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( contentHost );
        // Both flags are always sent, rendered as true or false by concatenation, and here the
        // parameters are separated by an ampersand. For repository "r" with optionalMeta true and
        // transactional false the address ends in admin/exportRepository/r?om=true& followed by
        // the Options.TRANSACTIONAL name and =false. The repository comes from the parameter, not
        // from the host.
        String requestAddress = contentHost.getUrl() + CS_REPO_EXPORT_URL + repositoryName + "?" + Options.OPTIONALMETA
                + "=" + optionalMeta + "&" + Options.TRANSACTIONAL + "=" + transactional;

        try
        {
            // Nothing is sent as the body; the null-to-empty-array guard works as in
            // exportContent.
            byte[] response = restTemplate.postForObject( requestAddress, null, byte[].class );
            if ( response == null )
            {
                response = new byte[0];
            }
            return response;
        }
        catch ( RestClientException e )
        {
            LOGGER.error( LogEvents.ERROR.CONTENT_EXPORT_CS_REPOSITORY_SERVER_ERROR, e.getMessage() );
            throw new ContentServicesCommunicationException( e.getMessage(), e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String importContent( final ContentHost pContentHost, final Resource pContentBundle, final Options pOptions )
    {
        String repository = pContentHost.getRepository();
        LOGGER.debug( "importContent({})", pContentHost.getUrl() );

        RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( pContentHost );
        // The handler is set before the post so that a failed import can report the server's own
        // XML error message.
        restTemplate.setErrorHandler( responseErrorHandler );

        String requestAddress = pContentHost.getUrl() + CS_IMPORT_URL + repository;
        if ( pOptions != null )
        {
            // Only the path, create-path and overwrite options are forwarded, always in that
            // order. Each one that is set adds name=value and a comma: with p=/a and o=true set
            // and cp unset, the buffer is "p=/a,o=true," and the query becomes "?p=/a,o=true". If
            // none is set the address gets no query string.
            StringBuffer optionsBuffer = new StringBuffer();
            addParameter( pOptions, Options.PATH, optionsBuffer );
            addParameter( pOptions, Options.CREATEPATH, optionsBuffer );
            addParameter( pOptions, Options.OVERWRITE, optionsBuffer );

            if ( optionsBuffer.length() > 0 )
            {
                requestAddress += "?" + optionsBuffer.substring( 0, optionsBuffer.length() - 1 );
            }
        }
        // Putting the Resource into a MultiValueMap makes the template send a multipart form with
        // a single part named "file".
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
        parts.add( "file", pContentBundle );

        try
        {
            // The server's response body is returned as text and may be null when the reply has no
            // body.
            return restTemplate.postForObject( requestAddress, parts, String.class );
        }
        catch ( RestClientException e )
        {
            LOGGER.error( LogEvents.ERROR.CONTENT_IMPORT_CS_SERVER_ERROR, e.getMessage() );
            throw new ContentServicesCommunicationException( e.getMessage(), e );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String importSharedContent( final ContentHost pContentHost, final Resource pContentBundle )
    {
        LOGGER.debug( "importSharedContent({})", pContentHost.getUrl() );

        RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( pContentHost );
        restTemplate.setErrorHandler( responseErrorHandler );

        // Unlike importContent, neither a repository name nor options are added, so the request
        // goes to admin/importSharedContent/ directly under the host URL.
        String requestAddress = pContentHost.getUrl() + CS_IMPORT_SHARED_URL;
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
        parts.add( "file", pContentBundle );

        try
        {
            return restTemplate.postForObject( requestAddress, parts, String.class );
        }
        catch ( RestClientException e )
        {
            LOGGER.error( LogEvents.ERROR.CONTENT_IMPORT_CS_SERVER_ERROR, e.getMessage() );
            throw new ContentServicesCommunicationException( e.getMessage(), e );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String importRepository( final ContentHost pContentHost, final Resource pRepositoryBundle, final Options pOptions )
    {
        LOGGER.debug( "importRepository({})", pContentHost.getUrl() );

        // No custom error handler is installed for this call, so an HTTP failure reaches the catch
        // below only as the RestClientException the template raises.
        RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( pContentHost );
        String requestAddress = pContentHost.getUrl() + CS_REPO_IMPORT_URL + pContentHost.getRepository();
        if ( pOptions != null )
        {
            StringBuffer optionsBuffer = new StringBuffer();
            // Uses the same three options, order and comma format as importContent.
            addParameter( pOptions, Options.PATH, optionsBuffer );
            addParameter( pOptions, Options.CREATEPATH, optionsBuffer );
            addParameter( pOptions, Options.OVERWRITE, optionsBuffer );

            if ( optionsBuffer.length() > 0 )
            {
                requestAddress += "?" + optionsBuffer.substring( 0, optionsBuffer.length() - 1 );
            }
        }
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
        parts.add( "file", pRepositoryBundle );

        try
        {
            return restTemplate.postForObject( requestAddress, parts, String.class );
        }
        catch ( RestClientException e )
        {
            LOGGER.error( LogEvents.ERROR.CONTENT_IMPORT_CS_REPOSITORY_SERVER_ERROR, e.getMessage() );
            throw new ContentServicesCommunicationException( e.getMessage(), e );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteContent( final ContentHost contentHost, final ContentRefs contentRefs )
    {
        // contentRefs.getAllRefs() is called here only to log the count, so a null contentRefs
        // fails with a NullPointerException before any request is sent.
        LOGGER.debug( "deleteContent({}, {} items)", contentHost.getHostName(), contentRefs.getAllRefs().size() );

        String repository = contentHost.getRepository();
        RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( contentHost );
        String requestAddress = contentHost.getUrl() + CS_DELETE_URL + repository;

        try
        {
            // Void.class discards any reply body; success is signalled only by the absence of an
            // exception.
            restTemplate.postForObject( requestAddress, contentRefs, Void.class );
        }
        catch ( RestClientException e )
        {
            LOGGER.error( LogEvents.ERROR.CONTENT_EXPORT_CS_SERVER_ERROR, e.getMessage() );
            throw new ContentServicesCommunicationException( e.getMessage(), e );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void clearRepository( final ContentHost contentHost )
    {
        LOGGER.debug( "clearRepository({})", contentHost.getHostName() );

        String repository = contentHost.getRepository();
        RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( contentHost );
        // Only the repository configured on the host is addressed, and no references are sent, so
        // the request targets the whole repository.
        String requestAddress = contentHost.getUrl() + CS_CLEAR_REPOSITORY_URL + repository;

        try
        {
            restTemplate.postForObject( requestAddress, null, Void.class );
        }
        catch ( RestClientException e )
        {
            LOGGER.error( LogEvents.ERROR.CONTENT_EXPORT_CS_SERVER_ERROR, e.getMessage() );
            throw new ContentServicesCommunicationException( e.getMessage(), e );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelImport( final ContentHost contentHost )
    {
        try
        {
            // This issues an HTTP DELETE rather than a POST, and the stop path takes no repository
            // name, so it addresses the host as a whole.
            RestUtils.createRestAuthenticationTemplate( contentHost ).delete( contentHost.getUrl() + CS_STOP_IMPORT_URL );
        }
        catch ( RestClientException e )
        {
            LOGGER.error( LogEvents.ERROR.CONTENT_IMPORT_CS_SERVER_ERROR, e.getMessage() );
            throw new ContentServicesCommunicationException( e.getMessage(), e );
        }
    }


    /**
     * Adds the parameter to option buffer.
     * @param options the options.
     * @param optionName the option to find and the name of the option used in URL's.
     * @param optionsBuffer the options buffer.
     */
    private void addParameter( Options options, String optionName, StringBuffer optionsBuffer )
    {
        // A set option adds name=value followed by a comma, and callers trim the last comma. A
        // null value adds nothing, so the buffer stays empty when no option is set.
        String param = options.getOption( optionName );
        if ( param != null )
        {
            optionsBuffer.append( optionName ).append( '=' ).append( param ).append( ',' );
        }
    }

    /**
     * Only handleError is overridden, so DefaultResponseErrorHandler still decides which responses
     * count as errors. It throws ContentServicesCommunicationException with the server's XML
     * exception message when the body parses as ErrorMessage, and otherwise with the HTTP status
     * text.
     */
    private class ImportExportErrorHandler extends DefaultResponseErrorHandler
    {

        /**
         * Turns an XML response body into an ErrorMessage through JAXB; it is created once for
         * each handler.
         */
        private final Jaxb2RootElementHttpMessageConverter messageConverter = new Jaxb2RootElementHttpMessageConverter();

        @Override
        public void handleError( ClientHttpResponse response ) throws IOException
        {
            //try and get the error message if the contenttype is xml
            if ( MediaType.APPLICATION_XML.includes( response.getHeaders().getContentType() ) )
            {
                try
                {
                    // The cast relies on the converter returning the requested ErrorMessage type;
                    // a body that does not convert raises HttpMessageConversionException and
                    // control moves on to the status-text error.
                    ErrorMessage errorMessage = (ErrorMessage) messageConverter.read( ErrorMessage.class, response );
                    LOGGER.error( LogEvents.ERROR.CONTENT_IMPORT_CS_ERROR, errorMessage.getExceptionMessage() );
                    throw new ContentServicesCommunicationException( errorMessage.getExceptionMessage() );
                }
                catch ( HttpMessageConversionException hmce )
                {
                    //in this case we assume the response is just a httpstatus
                    LOGGER.debug( "Error message is not in xml format" );
                }
            }

            // Reached for non-XML responses and for XML bodies that failed to convert; the reason
            // phrase of the HTTP status line becomes the exception message.
            LOGGER.error( LogEvents.ERROR.CONTENT_IMPORT_CS_SERVER_ERROR, response.getStatusText() );
            throw new ContentServicesCommunicationException( response.getStatusText() );
        }

    }
}
