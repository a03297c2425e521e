/*
 * Sends publishing, import, export, validation and cache requests to a portal server over REST and
 * turns transport failures into the orchestrator's own exceptions. Every public method builds a
 * fresh RestTemplate for the given host with RestUtils, appends a fixed path to the host's base
 * URL, sends one request and wraps the RestClientException (or, in some methods, only the
 * HttpStatusCodeException) it catches. No state is kept between calls. Import and portal export
 * install the nested ImportExportErrorHandler, which turns XML error bodies on 400 and 404 into
 * detailed exceptions, and convertRestException unpacks those on import.
 */
package com.galdalor.portal.orchestrator.integration.backbase.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.commons.api.publishing.ValidationResults;
import com.galdalor.portal.foundation.business.importer.validate.ImportErrorMessage;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.ErrorMessage;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.commons.exception.DetailedImportIOException;
import com.galdalor.portal.orchestrator.commons.exception.DetailedOrchestratorImportException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorRuntimeException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.commons.exception.RepositoryMappingNotFoundException;
import com.galdalor.portal.orchestrator.domain.BundleType;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResult;
import com.galdalor.portal.orchestrator.domain.portalserver.UnlockType;
import com.galdalor.portal.orchestrator.integration.backbase.PortalServerDao;
import com.galdalor.portal.orchestrator.integration.util.RestUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.stereotype.Repository;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import static com.galdalor.portal.orchestrator.domain.portalserver.UnlockType.APPROVE;
import static com.galdalor.portal.orchestrator.domain.portalserver.UnlockType.REJECT;
import static com.galdalor.portal.orchestrator.domain.portalserver.UnlockType.UNLOCK;
import static com.galdalor.portal.orchestrator.integration.logging.LogEvents.ERROR;
import static com.galdalor.portal.orchestrator.integration.logging.LogEvents.WARN;
import static org.springframework.http.MediaType.APPLICATION_XML;

/**
 * Holds no per-call state: the only fields are constants, so one instance can serve concurrent
 * calls with different hosts.
 */
@Repository("portalServerDao")
public class PortalServerDaoImpl
	implements PortalServerDao
{

	// Constants

	private static final StrictLogger LOGGER = LoggerFactory.OT.logger( PortalServerDaoImpl.class );

	/**
	 * Sent as the Content-Type value by createContentTypeHeaders, so XML bodies declare UTF-8,
	 * matching the UTF-8 decoding in inputStreamToString.
	 */
	public static final String APPLICATION_XML_CHARSET_UTF_8 = "application/xml;charset=utf-8";
	public static final String CONTENT_TYPE = "Content-Type";

	/**
	 * Shared zero-length content for the placeholder parts that importBundleAndResources sends
	 * when a bundle file is absent.
	 */
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[]{};

	//Xml for enhanced exception message
	static final String CONNECTION_ERROR = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><errorMessage>" +
		"<message>PORTALSERVER_CONNECTION_EXCEPTION</message></errorMessage>";

	//
	// PortalServerDao implementation
	//

	@Override
	public PublicationSet getPublicationSet( final Host pPortalserverHost, final SourceItemRef pStructureItem )
		throws PortalServerCommunicationException, ItemNotFoundException
	{

		// The template is built before the argument check, so it is created even when the call
		// then fails with IllegalArgumentException.
		RestTemplate rest = RestUtils.createRestAuthenticationTemplate( pPortalserverHost );
		// hasText needs a non-null value with at least one non-whitespace character, so a context
		// name of "  " is rejected just like null or "".
		if( StringUtils.hasText( pStructureItem.getContextItemName() ) && StringUtils.hasText( pStructureItem.getItemName() ) )
		{
			// Construct request
			String requestAddress = pPortalserverHost.getUrl() + "publishing/createPublicationSet.xml";
			// Send request
			try
			{
				LOGGER.debug( "Attempting to connect to {}", requestAddress );
				// The SourceItemRef itself is posted as the request body, and the response body is
				// converted into a PublicationSet.
				return rest.postForObject( requestAddress, pStructureItem, PublicationSet.class );
			}
			catch ( HttpStatusCodeException hsee )
			{
				// Only a status error is caught here; any other RestClientException, such as a
				// failed connection, reaches the caller unwrapped.
				if ( hsee.getStatusCode().value() == 404 )
				{
					String contextName = pStructureItem.getContextItemName();
					String itemName = pStructureItem.getItemName();
					LOGGER.warn( WARN.NO_ITEM_FOUND, contextName, itemName, pPortalserverHost.getName() );
					throw new ItemNotFoundException(
						String.format( "No item with contextItemName: %s and item Name: %s was found on server: %s", contextName, itemName,
							pPortalserverHost.getName() ), hsee );
				}
				LOGGER.error( ERROR.GET_PUBLICATION_SET_PORTAL_SERVER_STATUS_ERROR, hsee.getMessage(), hsee.getStatusCode() );
				// Any status other than 404, for example 500, becomes a communication error that
				// carries the address that was called.
				throw new PortalServerCommunicationException( "Problem with communication with portalserver:" + requestAddress, hsee );
			}
		}
		LOGGER.debug( "The ItemRef ContextItemName or ItemName cannot be null or zero length strings" );
		throw new IllegalArgumentException( "The ItemRef ContextItemName or ItemName cannot be null or zero length strings!" );
	}

	@Override
	public void lockItems( final Host pPortalserverHost, final ItemRefs pItemsToLock )
		throws PortalServerCommunicationException
	{
		LOGGER.debug( "lockItems({},{} ItemRefs)", pPortalserverHost.getName(), pItemsToLock.size() );
		// The guard keeps the per-item loop from running at all when debug output is off; the size
		// line above is logged either way.
		if ( LOGGER.isDebugEnabled() )
		{
			for ( ItemRef itemRef : pItemsToLock )
			{
				LOGGER.debug( "lock({}/{} ({}))",
					new Object[]{ itemRef.getContextItemName(), itemRef.getItemName(), itemRef.getItemType() } );
			}
		}
		RestTemplate rest = RestUtils.createRestAuthenticationTemplate( pPortalserverHost );
		// Construct request
		String requestAddress = pPortalserverHost.getUrl() + "publishing/lock";
		// Send request
		try
		{
			// The whole ItemRefs list goes in one PUT, so the server locks all the items of one
			// call in a single request.
			rest.put( requestAddress, pItemsToLock );
		}
		catch ( RestClientException rce )
		{
			LOGGER.error( ERROR.LOCK_ITEM_COM_STATUS_ERROR, pPortalserverHost.getName(), rce.getMessage() );
			throw new PortalServerCommunicationException( "An exception occurred while locking items on portal server", rce );
		}
	}

	@Override
	public void approveItems( final Host portalServerHost, final ItemRefs itemRefs, final String user )
		throws PortalServerCommunicationException
	{
		LOGGER.debug( "approveItems({},{} items)", portalServerHost.getName(), itemRefs.size() );
		// Approval sends the user but never a reject message, so the address gets only the
		// "?user=" query.
		unlockItems( portalServerHost, itemRefs, user, APPROVE, null );
	}

	@Override
	public void rejectItems( final Host portalServerHost, final ItemRefs itemRefs, final String user, final String rejectMessage )
		throws PortalServerCommunicationException
	{
		LOGGER.debug( "rejectItems({},{} items)", portalServerHost.getName(), itemRefs.size() );
		// Rejection is the only caller that passes a message; it reaches the server only when user
		// is non-null, since the query is built just in that case.
		unlockItems( portalServerHost, itemRefs, user, REJECT, rejectMessage );
	}

	@Override
	public void unlockItems( final Host portalServerHost, final ItemRefs itemRefs )
		throws PortalServerCommunicationException
	{
		LOGGER.debug( "unlockItems({},{} items)", portalServerHost.getName(), itemRefs.size() );
		// A plain unlock passes no user, so the request goes to the bare "publishing/" path with
		// no query string.
		unlockItems( portalServerHost, itemRefs, null, UNLOCK, null );
	}

	@Override
	public void unlockPortal( Host portalServerHost, String portalName )
		throws PortalServerCommunicationException, ItemNotFoundException
	{
		RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( portalServerHost );
		// portalName is put into the path as given, with no URL encoding.
		String requestAddress = portalServerHost.getUrl() + "publishing/portals/" + portalName + "/unlockrequests.xml";
		try
		{
			// The response body is requested as a String but not used; only a status error matters
			// here.
			restTemplate.postForEntity( requestAddress, null, String.class );
		}
		catch ( HttpStatusCodeException e )
		{
			LOGGER.error( ERROR.COULD_NOT_UNLOCK_PORTAL, portalName, e.getMessage() );
			// A 404 means the portal name is unknown on that server; any other status is reported
			// with the server's response body as the message.
			if ( e.getStatusCode() == HttpStatus.NOT_FOUND )
			{
				throw new ItemNotFoundException( "Portal: " + portalName + " not found on portal server", e );
			}
			else
			{
				throw new PortalServerCommunicationException( e.getResponseBodyAsString(), e );
			}
		}
	}

	/**
	 * Shared by approve, reject and unlock: the UnlockType's toString value becomes the last path
	 * segment, and user and rejectMessage become query parameters.
	 */
	private void unlockItems( final Host portalServerHost, final ItemRefs itemRefs, final String user, final UnlockType unlockType,
		final String rejectMessage )
		throws PortalServerCommunicationException
	{
		RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( portalServerHost );
		// Construct request
		String requestAddress = portalServerHost.getUrl() + "publishing/" + unlockType.toString();

		if ( user != null )
		{
			try
			{
				if ( rejectMessage != null )
				{
					// URLEncoder uses form encoding, so user "j doe" and message "bad & old"
					// become "?user=j+doe&rejectMessage=bad+%26+old".
					requestAddress += "?user=" + URLEncoder.encode( user, "UTF-8" ) +
						"&rejectMessage=" + URLEncoder.encode( rejectMessage, "UTF-8" );
				}
				else
				{
					requestAddress += "?user=" + URLEncoder.encode( user, "UTF-8" );
				}
			}
			catch ( UnsupportedEncodingException uee )
			{
				LOGGER.error( ERROR.UNLOCK_UTF_8_NOT_SUPPORTED, uee.getMessage() );
				// The checked encoding exception is rethrown unchecked, so callers see only
				// PortalServerCommunicationException in the method signature.
				throw new OrchestratorRuntimeException( uee.getMessage() );
			}
		}
		// Send request
		try
		{
			// The items go in the body of the PUT, while user and message travel in the query
			// string.
			restTemplate.put( requestAddress, itemRefs );
		}
		catch ( RestClientException rce )
		{
			LOGGER.error( ERROR.UNLOCK_PORTAL_SERVER_ERROR, rce.getMessage() );
			throw new PortalServerCommunicationException( "Could not unlock item references on Portal Server cause: " + rce.getMessage(), rce );
		}
	}

	@Override
	public InputStream export( final Host pPortalserverHost, final ItemRefs pItemsToExport )
		throws PortalServerCommunicationException
	{
		RestTemplate rest = RestUtils.createRestAuthenticationTemplate( pPortalserverHost );
		// Construct request
		String requestAddress = pPortalserverHost.getUrl() + "publishing/export";
		// Send request
		try
		{
			// The whole export is buffered into one byte array before a stream is handed back.
			ResponseEntity<byte[]> response =
				rest.postForEntity( requestAddress, pItemsToExport, byte[].class );
			byte[] body = response.getBody();
			// Both a missing body and a zero-length body count as a failed export, so callers
			// never receive an empty stream.
			if ( body == null || body.length == 0 )
			{
				LOGGER.error( ERROR.EMPTY_PORTALSERVER_EXPORT );
				throw new PortalServerCommunicationException( "Export from portalserver was empty" );
			}
			// The returned stream is backed by memory and holds no connection to the server.
			return new ByteArrayInputStream( body );
		}
		catch ( HttpStatusCodeException hsce )
		{
			// This catch must come before the RestClientException one, since
			// HttpStatusCodeException is its subclass; it reports the server's response body,
			// while other client errors report only the exception message.
			LOGGER.error( ERROR.PUBLISH_EXPORT_PORTALSERVER_STATUS_ERROR, hsce.getMessage(), hsce.getStatusCode() );
			throw new PortalServerCommunicationException( hsce.getResponseBodyAsString(), hsce );
		}
		catch ( RestClientException rce )
		{
			LOGGER.error( ERROR.PUBLISH_EXPORT_PORTALSERVER_ERROR, rce.getMessage() );
			throw new PortalServerCommunicationException( rce.getMessage(), rce );
		}
	}

	@Override
	public PublishResult publish( Host pPortalserverHost, InputStream pPortalServerBundle, String pContextName )
		throws PortalServerCommunicationException
	{
		RestTemplate rest = RestUtils.createRestAuthenticationTemplate( pPortalserverHost );
		// pContextName is put into the path unencoded, with ".xml" after it; for context "main"
		// the address ends in "publishing/publish/main.xml".
		String requestAddress = pPortalserverHost.getUrl() + "publishing/publish/" + pContextName + ".xml";
		// Send request
		try
		{
			MultiValueMap<String, String> headers = createContentTypeHeaders();
			// The bundle stream is read fully into a String before sending; the stream stays open
			// and the caller still owns it.
			HttpEntity<String> requestEntity = new HttpEntity<String>( inputStreamToString( pPortalServerBundle ), headers );
			return rest.postForObject( requestAddress, requestEntity, PublishResult.class );
		}
		catch ( IOException ioe )
		{
			LOGGER.error( ERROR.PUBLISH_IO_ERROR, pContextName, ioe.getMessage() );
			// A failure reading the bundle is a local problem, not a server one, so it becomes a
			// runtime exception rather than a communication exception.
			throw new OrchestratorRuntimeException( ioe.getMessage(), ioe );
		}
		catch ( RestClientException rce )
		{
			LOGGER.error( ERROR.PUBLISH_PORTAL_SERVER_ERROR, pContextName, rce.getMessage() );
			// toString is used instead of getMessage, so the message also names the exception
			// class.
			throw new PortalServerCommunicationException( rce.toString(), rce );
		}
	}

	@Override
	public void clearTemplatingContentCache( Host pPortalserverHost )
		throws PortalServerCommunicationException
	{
		// The cache to clear is named in the query string; only the "mustache-cache" id is ever
		// sent.
		String cacheClearUrl = pPortalserverHost.getUrl() + "proxy/clear_ptc_cache?cacheId=mustache-cache";
		try
		{
			MultiValueMap<String, String> headers = createContentTypeHeaders();
			RestTemplate rest = RestUtils.createRestAuthenticationTemplate( pPortalserverHost );
			HttpEntity<String> requestEntity = new HttpEntity<String>( null, headers );
			ResponseEntity<String> response = rest.exchange( cacheClearUrl, HttpMethod.GET, requestEntity, String.class );
			// Only exactly 200 passes; a 204 would still count as failure, because the equality
			// test does not accept the other 2xx codes.
			if ( !response.getStatusCode().equals( HttpStatus.OK ) )
			{
				LOGGER.error( ERROR.CACHECLEAR_PORTALSERVER_NOT_OK, response.getStatusCode() );
				// This runtime exception is thrown inside the try but is only caught there if it
				// is a RestClientException, so a non-OK status reaches the caller as this
				// exception.
				throw new OrchestratorRuntimeException( "Unable to clear Mustache Cache after publishing to Content server" );
			}
		}
		catch ( RestClientException rce )
		{
			LOGGER.error( ERROR.CACHECLEAR_PORTALSERVER_ERROR, cacheClearUrl, rce.getMessage() );
			throw new PortalServerCommunicationException( rce.toString(), rce );
		}
	}

	@Override
	public void clearPortalForRepublish( Host host, String context )
		throws PortalServerCommunicationException
	{
		RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( host );
		String requestAddress = host.getUrl() + "publishing/clear/" + context;
		try
		{
			// The PUT carries no body; the context to clear is named by the last path segment
			// alone.
			restTemplate.put( requestAddress, null );
		}
		catch ( RestClientException rce )
		{
			LOGGER.error( ERROR.CLEAR_PORTAL_FOR_REPUBLISH_ERROR, host.getName(), rce.getMessage() );
			throw new PortalServerCommunicationException( "Could not clear portal", rce );
		}
	}

	@Override
	public ExportBundle exportPortal( Host pPortalserverHost, String pPortalName, boolean includeGroups, boolean modelOnly )
		throws PortalServerCommunicationException
	{
		// The portal server's export holds the model alone, so modelOnly asks for nothing more.

		RestTemplate rest = RestUtils.createRestAuthenticationTemplate( pPortalserverHost );
		// Installed before the request so that XML error bodies on 400 or 404 become detailed
		// exceptions instead of the default status exceptions.
		rest.setErrorHandler( new ImportExportErrorHandler() );

		// includeGroups is written as "true" or "false"; pPortalName goes into the query
		// unencoded.
		String requestAddress = pPortalserverHost.getUrl() + "export/portal.xml?portalName=" + pPortalName + "&includeGroups=" + includeGroups;
		MultiValueMap<String, String> headers = createContentTypeHeaders();

		// No exception is wrapped here: anything thrown by the template or its error handler
		// reaches the caller as it is.
		return rest.getForObject( requestAddress, ExportBundle.class, headers );

	}

	@Override
	public ValidationResults validate( Host pHost, ItemRefs pItemRefs )
		throws PortalServerCommunicationException
	{
		LOGGER.debug( "validateDependencies({})", pHost.getAddress() );

		RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( pHost );
		String requestAddress = pHost.getUrl() + "publishing/validation/dependencies";

		try
		{
			// The item references are posted as they are, and the server's answer is converted
			// into ValidationResults.
			return restTemplate.postForObject( requestAddress, pItemRefs, ValidationResults.class );
		}
		catch ( RestClientException e )
		{
			LOGGER.error( ERROR.VALIDATION_PORTAL_SERVER_ERROR, e.getMessage() );
			throw new PortalServerCommunicationException( e.getMessage(), e );
		}
	}

	@Override
	public ValidationResult validateContentReferences( Host pHost, ContentItemRefs pContentRefs )
		throws PortalServerCommunicationException
	{
		LOGGER.debug( "validateReferences({})", pHost.getAddress() );

		RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( pHost );
		String requestAddress = pHost.getUrl() + "publishing/validation/content/references";

		try
		{
			// Unlike validate, this posts content item references and expects a single
			// ValidationResult.
			return restTemplate.postForObject( requestAddress, pContentRefs, ValidationResult.class );
		}
		catch ( RestClientException e )
		{
			LOGGER.error( ERROR.VALIDATION_CONTENT_ITEM_SERVER_ERROR, e.getMessage() );
			throw new PortalServerCommunicationException( e.getMessage(), e );
		}
	}

	@Override
	public ItemRefs determinePublishOrder( final Host pHost, final ItemRefs pItemRefs )
		throws PortalServerCommunicationException
	{
		LOGGER.debug( "determinePublishOrder({})", pHost.getAddress() );

		// short circuit if empty ItemRefs
		if ( pItemRefs.size() == 0 )
		{
			// An empty list is returned as the same instance without calling the server, so an
			// empty order needs no connection.
			return pItemRefs;
		}

		RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( pHost );
		String requestAddress = pHost.getUrl() + "publishing/order.xml";

		try
		{
			// The server returns the same references reordered, and that response replaces the
			// caller's list.
			return restTemplate.postForObject( requestAddress, pItemRefs, ItemRefs.class );
		}
		catch ( RestClientException e )
		{
			LOGGER.error( ERROR.PUBLISH_ORDERING_PORTAL_SERVER_ERROR, e.getMessage() );
			throw new PortalServerCommunicationException( e.getMessage(), e );
		}

	}

	//
	// Utility methods
	//

	private MultiValueMap<String, String> createContentTypeHeaders()
	{
		// A new map is built on each call, so callers can add to it without affecting other
		// requests.
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
		headers.add( CONTENT_TYPE, APPLICATION_XML_CHARSET_UTF_8 );
		return headers;
	}

	/**
	 * Decodes the whole stream as UTF-8 in chunks of at most 1024 characters; 2500 characters take
	 * reads of 1024, 1024 and 452, then -1 ends the loop.
	 */
	private String inputStreamToString( InputStream inputStream )
		throws IOException
	{
		StringBuilder result = new StringBuilder( );
		char[] buffer = new char[1024];

		// The reader is not closed, so the underlying stream stays open for its owner.
		Reader reader = new InputStreamReader( inputStream, "UTF-8" );
		int read;
		do
		{
			read = reader.read( buffer, 0, buffer.length );
			// Only positive counts are appended; the -1 at end of stream is what stops the loop.
			if ( read > 0 )
			{
				result.append( buffer, 0, read );
			}
		}
		while ( read >= 0 );

		return result.toString();
	}

	@Override
	public String importBundleAndResources( Host host, File portalServerBundle, File resourceBundle, String[] portalsToAddTo )
		throws PortalServerCommunicationException
	{
		// Arrays.asList is evaluated even when debug is off, so portalsToAddTo must be non-null;
		// an empty array is allowed.
		LOGGER.debug( "importBundleAndResources({}, {}, {}, {})",
			new Object[]{ host.getUrl(), portalServerBundle, resourceBundle, Arrays.asList( portalsToAddTo ) } );

		MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();

		Resource portalServerBundleResource;
		if ( portalServerBundle == null )
		{
			// A missing bundle is still sent as an empty part, so the request always has both
			// parts; ByteArrayResource has no file name of its own, so the override supplies one,
			// and the bundle type name marks which bundle is empty.
			portalServerBundleResource =
				new ByteArrayResource( EMPTY_BYTE_ARRAY )
				{
					@Override
					public String getFilename()
					{
						return BundleType.PORTAL_SERVER.toString();
					}
				};
		}
		else
		{
			portalServerBundleResource = new FileSystemResource( portalServerBundle );
		}

		Resource resourceBundleResource;
		if ( resourceBundle == null )
		{
			resourceBundleResource =
				new ByteArrayResource( EMPTY_BYTE_ARRAY )
				{
					@Override
					public String getFilename()
					{
						return BundleType.RESOURCE.toString();
					}
				};
		}
		else
		{
			resourceBundleResource = new FileSystemResource( resourceBundle );
		}

		// These two part names are the form fields the import request sends; the bundle order is
		// kept because the map is linked.
		parts.add( "portalServerBundle", portalServerBundleResource );
		parts.add( "resourceBundle", resourceBundleResource );

		RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( host );
		StringBuilder requestAddress = new StringBuilder( 100 ).append( host.getUrl() ).append( "import/bundles" );
		// Each portal adds one "p" parameter; for {"a","b"} the address ends in
		// "import/bundles?p=a&p=b", and for an empty array no '?' is added.
		if ( portalsToAddTo.length > 0 )
		{
			requestAddress.append( '?' );
		}
		for ( int i = 0; i < portalsToAddTo.length - 1; i++ )
		{
			requestAddress.append( "p=" ).append( portalsToAddTo[i] ).append( '&' );
		}
		if ( portalsToAddTo.length > 0 )
		{
			requestAddress.append( "p=" ).append( portalsToAddTo[portalsToAddTo.length - 1] );
		}

		try
		{
			// Set on this call's own template, so the detailed import errors come back through
			// convertRestException below.
			restTemplate.setErrorHandler( new PortalServerDaoImpl.ImportExportErrorHandler() );
			return restTemplate.postForObject( requestAddress.toString(), parts, String.class );
		}
		catch ( RestClientException e )
		{
			throw convertRestException( e );
		}
	}

	@Override
	public String getMappedRepository( final Host host, final String portalName )
		throws PortalServerCommunicationException
	{
		RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( host );
		// The filter in the query asks the catalog for content repository items only, which is why
		// the first item is cast to ContentRepository.
		String requestAddress = host.getUrl() + "portals/" + portalName + "/catalog.xml?f=type(eq)CONTENTREPOSITORY";
		try
		{
			Catalog catalog = restTemplate.getForObject( requestAddress, Catalog.class );
			// An empty catalog is read as either an unknown portal or a portal without a
			// repository; the two cases cannot be told apart here.
			if( catalog.getItems().isEmpty() )
			{
				LOGGER.error( ERROR.MAPPED_REPO_DOES_NOT_EXIST, portalName );
				throw new RepositoryMappingNotFoundException( "Portal does not exist or there is no repository configured for portal: " + portalName );
			}
			// When several repositories come back, only the first one in the catalog's iteration
			// order is used.
			return ( ( ContentRepository ) catalog.getItems().iterator().next() ).getRepositoryId();
		}
		catch ( RestClientException e )
		{
			LOGGER.error( ERROR.MAPPED_REPO_COMMUNICATION_EXCEPTION, portalName, e.getMessage() );
			throw new PortalServerCommunicationException( "Could not connect to portal server. Reason:" + e.getMessage(), e );
		}
	}

	@Override
	public void cancelImport( final Host pHost )
	{
		// An import into the portal server is a single request that the portal server offers no
		// way to stop; the orchestrator stops the import between its steps instead.
		LOGGER.debug( "cancelImport({}): nothing to stop on the portal server", pHost.getName() );
	}

	@Override
	public void clearCaches( final Host pHost, final List<String> excludeList )
		throws PortalServerCommunicationException
	{
		// The portal server clears all its caches at once; it has no list of caches to keep.
		RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate( pHost );
		try
		{
			// A DELETE on this path is the whole request; excludeList is never read.
			restTemplate.delete( pHost.getUrl() + "caches/ehcache/" );
		}
		catch ( RestClientException rce )
		{
			throw new PortalServerCommunicationException( rce.getMessage(), rce );
		}
	}

	/**
	 * Builds, rather than throws, the exception for importBundleAndResources, using the cause the
	 * template wrapped to choose the message and reason.
	 */
	private PortalServerCommunicationException convertRestException( final RestClientException e )
	{
		Throwable cause = e.getCause();
		if ( cause instanceof DetailedImportIOException )
		{
			DetailedImportIOException ie = (DetailedImportIOException) e.getCause();
			// The detailed reason from the error handler is passed on in place of the wrapping
			// exception, so callers see what the server reported.
			return new PortalServerCommunicationException( ie.getMessage(), ie.getReason() );
		}
		else if( cause instanceof ConnectException )
		{
			// A refused connection gets the fixed CONNECTION_ERROR XML as its reason, giving
			// callers a machine-readable code.
			return new PortalServerCommunicationException( cause.getMessage(), CONNECTION_ERROR );
		}
		// Only this generic branch logs; the two detailed branches return without logging.
		LOGGER.error( ERROR.IMPORT_BUNDLE_N_RESOURCES_ERROR, e.getMessage() );
		return new PortalServerCommunicationException( e.getMessage(), e );
	}

	/**
	 * Used for import and portal export: 400 and 404 responses with an XML body are turned into
	 * detailed exceptions, and every other error is left to the default handling, which throws the
	 * standard client or server status exception.
	 */
	public static class ImportExportErrorHandler
		extends DefaultResponseErrorHandler
	{

		private static final StrictLogger LOGGER = LoggerFactory.OT.logger( ImportExportErrorHandler.class );

		/**
		 * One converter per handler instance, used to read the XML error body into ErrorMessage or
		 * ImportErrorMessage.
		 */
		private final Jaxb2RootElementHttpMessageConverter messageConverter = new Jaxb2RootElementHttpMessageConverter();

		@Override
		public void handleError( ClientHttpResponse clientHttpResponse )
			throws IOException
		{
			// The raw integer is read so that status codes unknown to HttpStatus can still be
			// compared.
			int httpStatus = clientHttpResponse.getRawStatusCode();
			LOGGER.debug( "handleError(status={})", httpStatus );

			if ( httpStatus == HttpStatus.BAD_REQUEST.value() || httpStatus == HttpStatus.NOT_FOUND.value() )
			{
				MediaType mediaType = clientHttpResponse.getHeaders().getContentType();
				// includes ignores parameters, so "application/xml;charset=utf-8" matches, while
				// "text/xml" or a missing Content-Type does not and falls through to the default
				// handling.
				if ( APPLICATION_XML.includes( mediaType ) )
				{
					// First try to parse the response as ErrorMessage
					try
					{
						ErrorMessage errorMessage = (ErrorMessage) messageConverter.read( ErrorMessage.class, clientHttpResponse );
						// A body that reads as ErrorMessage is reported as missing resources, with
						// the server's message as the detail.
						throw new DetailedOrchestratorImportException( "Resources missing", errorMessage.getMessage() );
					}
					catch ( HttpMessageConversionException e )
					{
						// Try to parse the response as ImportErrorMessage
						try
						{
							ImportErrorMessage importErrorMessage = (ImportErrorMessage) messageConverter.read( ImportErrorMessage.class, clientHttpResponse );
							// Without a validator response the failure is a server error rather than missing resources
							if ( importErrorMessage.getImportValidatorResponse() == null )
							{
								// This exception is what convertRestException later finds as the
								// cause and unpacks.
								throw new DetailedImportIOException( "Portal server error during import", importErrorMessage.getMessage() );
							}
							else
							{
								throw new DetailedImportIOException( "Resources missing",
									"Missing resources:" + importErrorMessage.getImportValidatorResponse().getMissingResourceString() );
							}
						}
						catch ( HttpMessageConversionException e2 )
						{
							// When the body fits neither format, the default handling throws the
							// standard status exception for the code.
							super.handleError( clientHttpResponse );
						}
					}
				}
				else
				{
					super.handleError( clientHttpResponse );
				}
			}
			else
			{
				super.handleError( clientHttpResponse );
			}
		}
	}
}
