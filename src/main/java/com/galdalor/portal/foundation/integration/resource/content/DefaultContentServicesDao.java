/*
 * Talks to the remote content service over HTTP, building every URL from the registry's content
 * service base URL plus a fixed relative suffix. Metadata lookups send a query body and parse the
 * JSON array reply with Gson into Document objects, raw bytes are fetched with a plain GET,
 * bundles are uploaded as a multipart form, and exports are written to a temporary zip. Each
 * request built by createRequest carries either the headers of the current servlet request or a
 * thread-local authorization header. The two doRequestToContentServices helpers turn REST failures
 * into ContentServicesCommunicationException, ContentServicesResourceNotFoundException or
 * FoundationRuntimeException, depending on the helper and the HTTP status.
 */
package com.galdalor.portal.foundation.integration.resource.content;

import com.galdalor.portal.commons.configuration.FileSystemProperties;
import com.galdalor.portal.commons.configuration.RegistryService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.integration.resource.content.dto.ContentReference;
import com.galdalor.portal.foundation.integration.resource.content.dto.ContentReferences;
import com.galdalor.portal.foundation.integration.resource.content.dto.Document;
import com.galdalor.portal.foundation.integration.resource.content.dto.QueryRequest;
import com.galdalor.portal.foundation.integration.resource.exceptions.ContentServicesCommunicationException;
import com.galdalor.portal.foundation.integration.resource.exceptions.ContentServicesResourceNotFoundException;
import com.galdalor.portal.foundation.integration.resource.util.context.ThreadLocalAuthContext;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Implementation of {@link ContentServicesDao}.
 */
public class DefaultContentServicesDao implements ContentServicesDao {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultContentServicesDao.class);

    /**
     * Name of the one inbound header that createRequest does not forward; it is compared
     * case-insensitively.
     */
    private static final String HEADER_EXCLUDES = "X-Forwarded-Prefix";

    /**
     * Repository and base path sent in every path query and export request; both are also baked
     * into the delete and content stream suffixes below.
     */
    private static final String CS_DEFAULT_REPOSITORY   = "resourceRepository";
    private static final String CS_RESOURCES_BASE_PATH  = "/contextRoot";
    private static final String CS_API_QUERY_PATH       = "api/content/query";
    private static final String CS_API_EXPORT_PATH      = "api/content/export";
    /**
     * Suffixes are relative (no leading slash) so resolveURI appends them under the registry base
     * URL.
     */
    private static final String CS_API_IMPORT_BUNDLE_PATH =
                                                        "admin/importResourceBundle";
    private static final String CS_API_DELETE_RESOURCE_PATH =
                                                        "admin/delete/" + CS_DEFAULT_REPOSITORY;
    /**
     * Evaluates to "api/contentstream/resourceRepository/contextRoot"; getResource appends "/"
     * plus the resource path to it.
     */
    private static final String CS_RESOURCE_CONTENT_STREAM_PATH =
                                                        "api/contentstream/" + CS_DEFAULT_REPOSITORY
                                                        + CS_RESOURCES_BASE_PATH;

    /**
     * Injected with the "loadBalancedRestTemplate" qualifier; every remote call goes through it.
     */
    private final RestTemplate restTemplate;
    private final RegistryService registryService;
    private final FileSystemProperties fileSystemProperties;

    /**
     * Creates an instance of {@link DefaultContentServicesDao}.
     * @param restTemplate the rest template to use when requesting to CS
     * @param registryService the registry service
     * @param fileSystemProperties the filesystem properties
     */
    public DefaultContentServicesDao(
            @Qualifier("loadBalancedRestTemplate") final RestTemplate restTemplate,
            final RegistryService registryService,
            final FileSystemProperties fileSystemProperties
    ) {
        this.restTemplate = restTemplate;
        this.registryService = registryService;
        this.fileSystemProperties = fileSystemProperties;
    }

    /**
     * Delegates to getContentByPath, so an empty query result surfaces as
     * ContentServicesResourceNotFoundException rather than null.
     */
    @Override
    public Document getContentItem(
            final String path
    )
            throws ContentServicesResourceNotFoundException {
        return getContentByPath(path);
    }

    /**
     * Spring caches the result in "content" under a key built from both arguments, so repeated
     * lookups for the same repositories and ids skip the remote call.
     */
    @Override
    @Cacheable(value = "content")
    public Map<String, Document> getContentItems(
            final Collection<String> repositories,
            final Collection<String> uuids
    ) {
        // An empty id list returns an empty map without contacting content services.
        if (uuids.isEmpty()) {
            return Collections.emptyMap();
        }
        return getContentByUuids(repositories, uuids);
    }

    @Override
    public ByteArrayResource getResource(
            final String path
    )
            throws ContentServicesResourceNotFoundException {

        final URI uri = resolveURI(
                registryService.getContentServiceUrl(),
                CS_RESOURCE_CONTENT_STREAM_PATH
        );

        // The path is appended by string concatenation, not URI resolution, and goes through the
        // GET helper, where any HTTP error status becomes a not-found exception.
        final ResponseEntity<ByteArrayResource> responseEntity =
                doRequestToContentServices(
                uri +"/"+ path, ByteArrayResource.class);

        final ByteArrayResource resource = responseEntity.getBody();

        // A response with no body yields an empty resource, so callers never receive null.
        return ((resource != null) ? resource : new ByteArrayResource(new byte[0]));
    }

    @Override
    public void store(final File bundleZip) {
        final URI uri = resolveURI(
                registryService.getContentServiceUrl(), CS_API_IMPORT_BUNDLE_PATH
        );

        final MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // The zip is sent as the multipart form field "file".
        map.add("file", new FileSystemResource(bundleZip));
        final RequestEntity<MultiValueMap<String, Object>> requestEntity =
                createRequest(uri, map, MediaType.MULTIPART_FORM_DATA, MediaType.ALL, HttpMethod.POST);

        final ResponseEntity responseEntity =
                doRequestToContentServices(requestEntity, String.class);

        // Throws ContentServicesCommunicationException for any status outside 2xx.
        assertResponseIsOk(responseEntity);
    }


    @Override
    public void deleteResource(final String path) throws ContentServicesResourceNotFoundException {
        final URI uri = resolveURI(
                registryService.getContentServiceUrl(), CS_API_DELETE_RESOURCE_PATH
        );
        // Looks up the document first because the delete body needs its path and id; a not-found
        // exception stops the method before any delete request is sent.
        final Document doc = this.getContentItem(path);

        if (doc != null) {
            // The delete body is an XML ContentReferences list holding a single reference to the
            // looked-up document.
            final RequestEntity<ContentReferences> requestEntity = createRequest(uri,
                new ContentReferences(Collections.singletonList(
                    new ContentReference(doc.getPath(), doc.getId()))),
                MediaType.APPLICATION_XML, MediaType.APPLICATION_XML, HttpMethod.DELETE);

            final ResponseEntity responseEntity =
                doRequestToContentServices(requestEntity, String.class);

            assertResponseIsOk(responseEntity);
        }
    }

    @Override
    public String getResourceContentStreamPath() {
        // Returns a relative path,
        // "/contentservices/api/contentstream/resourceRepository/contextRoot", not resolved
        // against the registry URL.
        return "/contentservices/" + CS_RESOURCE_CONTENT_STREAM_PATH;
    }

    @Override
    public Path exportResources(final String resourceFolderPath) throws IOException {
        final URI uri = resolveURI(
                registryService.getContentServiceUrl(),
                CS_API_EXPORT_PATH
        );

        // The folder path is sent as the query; the reply is expected as raw octet-stream bytes of
        // the zip.
        final RequestEntity<QueryRequest> requestEntity = createRequest(
                uri, new QueryRequest(resourceFolderPath, CS_RESOURCES_BASE_PATH, CS_DEFAULT_REPOSITORY),
                MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM, HttpMethod.POST
        );

        final ResponseEntity<byte[]> response =
                doRequestToContentServices(requestEntity, byte[].class);

        assertResponseIsOk(response);

        // A random UUID name keeps concurrent exports from overwriting each other; the file is
        // left in the temp directory for the caller to handle.
        final String fileName = UUID.randomUUID().toString() + ".zip";
        // Files.write with no options creates or truncates the file and returns its path.
        return Files.write(
                Paths.get(fileSystemProperties.getTempDir(), fileName),
                response.getBody()
        );

    }

    private Document getContentByPath(final String path) throws ContentServicesResourceNotFoundException {

        final URI uri = resolveURI(
                registryService.getContentServiceUrl(),
                CS_API_QUERY_PATH
        );

        // Queries by path inside the default repository and base path; the JSON reply is reduced
        // to its first document.
        final RequestEntity<QueryRequest> requestEntity = createRequest(
                uri, new QueryRequest(path, CS_RESOURCES_BASE_PATH, CS_DEFAULT_REPOSITORY),
                MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON, HttpMethod.GET
        );

        return extractDocumentFromResponse(
                doRequestToContentServices(requestEntity, String.class));
    }

    private Map<String, Document> getContentByUuids(
            final Collection<String> repositories,
            final Collection<String> uuids
    ) {
        final URI uri = resolveURI(
                registryService.getContentServiceUrl(),
                CS_API_QUERY_PATH
        );

        // Queries by id across the given repositories, using the other QueryRequest constructor.
        final RequestEntity<QueryRequest> requestEntity = createRequest(
                uri, new QueryRequest(repositories, uuids),
                MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON, HttpMethod.GET
        );

        return extractDocumentsFromResponse(
                doRequestToContentServices(requestEntity, String.class)
        );
    }

    private URI resolveURI(
            final String root,
            final String suffix
    )
    {
        try {
            return new URI(root + '/').resolve(suffix);
        } catch (URISyntaxException e) {
            LOG.error("Malformed resource URL using relaive path: '{}'. "
                       + "Investigate how the invalid resource path got passed", suffix, e);
            // Wraps the checked URISyntaxException so callers need no checked handling for a
            // malformed base URL.
            throw new FoundationRuntimeException(e);
        }
    }

    private Document extractDocumentFromResponse(
            final ResponseEntity<String> response
    ) throws ContentServicesResourceNotFoundException {
        assertResponseIsOk(response);
        final List<Document> documents = parseDocuments(response.getBody());

        // An empty JSON array maps to not-found; the message carries the status code, which at
        // this point is always 2xx.
        return documents.stream().findFirst().orElseThrow(() -> {
            final String message = String.format(
                    "Unexpected response from Content Services, Response status code is %d",
                    response.getStatusCode().value()
            );
            return new ContentServicesResourceNotFoundException(message);
        });
    }

    private Map<String, Document> extractDocumentsFromResponse(
            final ResponseEntity<String> response
    ) {
        assertResponseIsOk(response);
        final List<Document> documents = parseDocuments(response.getBody());

        // Keys the map by document id; two documents with the same id make Collectors.toMap throw
        // IllegalStateException.
        return documents.stream().collect(Collectors.toMap(Document::getId, doc -> doc));
    }

    private void assertResponseIsOk(
            final ResponseEntity response
    ) {
        final HttpStatus statusCode = response.getStatusCode();
        if (!statusCode.is2xxSuccessful()) {
            final String message = String.format(
                    "Status code is %d. Only 2xx is accepted as successful",
                    statusCode.value()
            );
            throw new ContentServicesCommunicationException(message);
        }
    }

    private <T> RequestEntity<T> createRequest(
            final URI uri,
            final T body,
            final MediaType mediaType,
            final MediaType acceptType,
            final HttpMethod method
    ) {
        // The HTTP method set here travels with the entity, but doRequestToContentServices sends
        // it through postForEntity.
        final RequestEntity.BodyBuilder builder = RequestEntity.method(method, uri);

        // With no request bound to the thread, such as work outside a servlet request,
        // authorization comes from ThreadLocalAuthContext instead of the inbound headers.
        if (RequestContextHolder.getRequestAttributes() == null) {
            String authHeader = ThreadLocalAuthContext.getAuthHeader();
            builder.header(HttpHeaders.AUTHORIZATION, authHeader);
        } else {
            // Otherwise every inbound header except X-Forwarded-Prefix is copied, keeping all
            // values of multi-valued headers.
            final HttpServletRequest originalHttpRequest = ((ServletRequestAttributes)
                                RequestContextHolder.currentRequestAttributes()).getRequest();

            // Forward the headers of the original request, except the excluded one.
            final Enumeration<String> headers = originalHttpRequest.getHeaderNames();
            while (headers.hasMoreElements()) {
                final String headerName = headers.nextElement();

                if (!HEADER_EXCLUDES.equalsIgnoreCase(headerName)) {
                    builder.header(headerName,
                                    Collections.list(
                                        originalHttpRequest.getHeaders(headerName)
                                    ).toArray(new String[0]));
                }
            }
        }

        // Content type and Accept are set after the copy loop, so they replace any forwarded
        // values for those headers.
        builder.contentType(mediaType);
        builder.accept(acceptType);

        // Accept-Encoding gets the media type's primary type, e.g. "application" for
        // application/json or "multipart" for multipart/form-data.
        builder.header(HttpHeaders.ACCEPT_ENCODING, mediaType.getType());
        return builder.body(body);
    }

    /**
     * Expects a JSON array of documents; a new Gson instance is created on every call.
     */
    private static List<Document> parseDocuments(final String json) {
        try {
            final Gson gson = new Gson();
            final Document[] documents = gson.fromJson(json, Document[].class);
            return Arrays.asList(documents);
        } catch (JsonParseException e) {
            LOG.error("Invalid JSON data. Cannot parse the string. Json {}. "
            			+ "Check the semantics of the JSON payload", json, e);
            // Parse failures become an unchecked FoundationRuntimeException carrying the Gson
            // message, after logging the raw payload.
            throw new FoundationRuntimeException("Invalid JSON data: " + e.getMessage(), e);
        }
    }

    /**
     * Sends a prebuilt entity and maps failures: 4xx becomes
     * ContentServicesCommunicationException, 5xx becomes FoundationRuntimeException, other
     * RestClientException is logged and rethrown unchanged, and IllegalStateException is reported
     * as service not available.
     */
    @SuppressWarnings("unchecked")
    private <T> ResponseEntity<T> doRequestToContentServices(
            final RequestEntity requestEntity,
            final Class<T> clazz
    )
    {
        try {
            // postForEntity takes its headers and body from the entity, so the headers chosen in
            // createRequest are the ones sent.
            return restTemplate.postForEntity(
                    requestEntity.getUrl(), requestEntity, clazz
            );
        } catch (HttpClientErrorException e) {
            LOG.error("Content Services communication error. "
                      + "Check log for detailed information about the error", e);
            throw new ContentServicesCommunicationException(
                    String.format(
                        "Content Services rejected the request: %d %s",
                        e.getRawStatusCode(),
                        Objects.toString(e.getStatusText(), "")
                    )
            );
        } catch (HttpServerErrorException e) {
            LOG.error("Content Services communication error. "
                      + "Check log for detailed information about the error", e);
            throw new FoundationRuntimeException(
                    String.format(
                        "Content Services internal server error: %d %s",
                        e.getRawStatusCode(),
                        Objects.toString(e.getStatusText(), "")
                    )
            );
        } catch (RestClientException e) {
            LOG.error("Content Services communication error. "
                      + "Check log for detailed information about the error", e);
            throw e;
        } catch (IllegalStateException e) {
            throw new ContentServicesCommunicationException("Service is not available");
        }
    }

    /**
     * GET variant used for raw content: any HTTP error status, client or server, becomes
     * ContentServicesResourceNotFoundException with the exception's message.
     */
    private <T> ResponseEntity<T> doRequestToContentServices(
            final String url,
            final Class<T> clazz
    )
            throws ContentServicesResourceNotFoundException
    {
        try {

            return restTemplate.getForEntity(url, clazz);
        } catch (HttpStatusCodeException statusCode) {
            throw new ContentServicesResourceNotFoundException(statusCode.getMessage());
        } catch (RestClientException e) {
            LOG.error("Content Services communication error. "
                      +"Check log for detailed information about the error", e);
            throw new ContentServicesCommunicationException(e.getMessage());
        } catch (IllegalStateException e) {
            // IllegalStateException from the call is reported as the service being unavailable,
            // without the original cause.
            throw new ContentServicesCommunicationException("Service is not available");
        }
    }
}
