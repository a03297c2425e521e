/*
 * Client for a separate rendition HTTP service whose base URI comes from the registry
 * configuration. Every request carries a JWT header from the JwtService; rendition lookups use GET
 * for one object and a POST with a JSON array of ids for many, and both replies are parsed into
 * renditions grouped by original document id. Content streams are fetched as bytes and wrapped
 * with their media type and length. Network and availability failures are logged and turned into
 * an empty map or a null stream rather than thrown.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import com.galdalor.portal.contentservices.repository.auth.JwtService;
import com.galdalor.portal.contentservices.repository.domain.renditions.RenditionsList;
import com.galdalor.portal.contentservices.repository.service.api.RenditionService;
import com.galdalor.portal.contentservices.repository.stream.RegistryConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Joiner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service("renditionService")
public class ContentservicesRenditionService implements RenditionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContentservicesRenditionService.class);

    private final RegistryConfiguration registryConfiguration;
    private final JwtService jwtService;
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    @Autowired
    public ContentservicesRenditionService(final RegistryConfiguration registryConfiguration,
        final JwtService jwtService,
        final RestTemplate restTemplate) {
        this.registryConfiguration = registryConfiguration;
        this.jwtService = jwtService;
        this.restTemplate = restTemplate;
        // findAndRegisterModules adds any Jackson modules found on the classpath on top of the
        // java.time module.
        this.objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .findAndRegisterModules();
    }

    @Override
    public Collection<RenditionData> getRenditions(String objectId) {
        // For id "abc" the URL is the base URI plus "/renditions/abc"; the per-document groups of
        // the reply are merged into one set, so an empty map from a failed call gives an empty
        // set.
        String renditionsUrl = createUrl("/renditions", objectId);
        Map<String, Collection<RenditionData>> renditionsMap = executeRenditionsRequest(renditionsUrl,
                HttpMethod.GET, createHttpEntity());
        return renditionsMap
            .values()
            .stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
    }

    @Override
    public Map<String, Collection<RenditionData>> getRenditions(Set<String> objectIds) {
        String renditionsUrl = createUrl("/documents");
        // Ids {"a","b"} give the body ["a", "b"] in the set's iteration order; an empty set gives
        // [""], one empty string.
        String body = new StringBuilder()
            .append("[\"")
            .append(Joiner.on("\", \"").join(objectIds))
            .append("\"]").toString();
        return executeRenditionsRequest(renditionsUrl, HttpMethod.POST, createHttpEntity(body));
    }

    /**
     * Only RestClientException and IllegalStateException are caught and yield an empty map; a body
     * that is not valid rendition JSON makes toRenditionDataList throw CmisRuntimeException, which
     * reaches the caller.
     */
    private Map<String, Collection<RenditionData>> executeRenditionsRequest(String url, HttpMethod method, HttpEntity<?> entity) {
        try {
            LOGGER.debug("Sending request to Rendition Service {}", url);
            ResponseEntity<String> response = restTemplate.exchange(url, method, entity, String.class);
            return toRenditionDataList(response.getBody());
        } catch (RestClientException e) {
            LOGGER.error("A low-level I/O problem (missing input, network error) occured.", e);
        } catch (IllegalStateException e) {
            LOGGER.warn("Service {} is not available, verify you registry configuration", "Rendition Service");
        }
        return Collections.emptyMap();
    }

    @Override
    public ContentStream getContentStream(String streamId) {
        final String contentUrl = createUrl("/content", streamId);
        final HttpEntity<?> entity = createHttpEntity();

        InputStream renditionStream;
        ResponseEntity<byte[]> response;

        LOGGER.debug("Getting content stream from Rendition Service {}", contentUrl);

        try {
            response = restTemplate.exchange(contentUrl, HttpMethod.GET, entity, byte[].class);
        } catch (RestClientException e) {
            LOGGER.error("A low-level I/O problem (missing input, network error) occured.", e);
            return null;
        } catch (IllegalStateException e) {
            LOGGER.warn("Service {} is not available, verify you registry configuration", "Rendition Service");
            return null;
        }
        // The whole body is held in memory and then wrapped in a stream.
        renditionStream = new ByteArrayInputStream(response.getBody());
        final HttpHeaders responseHeaders = response.getHeaders();
        final MediaType contentType = responseHeaders.getContentType();
        ContentStreamImpl contentStream = new ContentStreamImpl();
        contentStream.setStream(renditionStream);
        // Only type and subtype are kept, so "text/html; charset=UTF-8" becomes "text/html".
        contentStream.setMimeType(String.format("%s/%s", contentType.getType(), contentType.getSubtype()));
        // Spring reports -1 when the reply has no Content-Length header, and that value is stored
        // as the length.
        contentStream.setLength(new BigInteger(String.valueOf(responseHeaders.getContentLength())));
        return contentStream;
    }

    /**
     * Header name and value are both taken from JwtService on each call.
     */
    private HttpHeaders jwtHeaders() {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(jwtService.getHeaderName(), jwtService.getHeaderValue());
        return httpHeaders;
    }

    private HttpEntity<?> createHttpEntity() {
        return new HttpEntity<>(jwtHeaders());
    }

    private HttpEntity<?> createHttpEntity(String body) {
        final HttpHeaders httpHeaders = jwtHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, httpHeaders);
    }

    /**
     * The id becomes one extra path segment after the given path: "/content" and "s1" give the
     * base URI plus "/content/s1".
     */
    private String createUrl(String path, String id) {
        return UriComponentsBuilder
            .fromUri(registryConfiguration.renditionServicesBaseUri())
            .path(path)
            .pathSegment(id)
            .build()
            .toUriString();
    }

    private String createUrl(String path) {
        return UriComponentsBuilder
            .fromUri(registryConfiguration.renditionServicesBaseUri())
            .path(path)
            .build()
            .toUriString();
    }

    /**
     * Renditions are grouped by original document id in reply order: r1 and r2 for document A and
     * r3 for B give {A: [r1, r2], B: [r3]}.
     */
    private Map<String, Collection<RenditionData>> toRenditionDataList(String responsePayload) {
        RenditionsList renditionsList;
        try {
            renditionsList = objectMapper.readValue(responsePayload, RenditionsList.class);
        } catch (IOException e) {
            throw new CmisRuntimeException("Cannot read value from JSON: " + e.getMessage(), e);
        }
        Map<String, Collection<RenditionData>> renditions = new HashMap<>();
        renditionsList.getRenditions().forEach(rendition -> {
            Collection<RenditionData> renditionData = renditions
                .computeIfAbsent(rendition.getOriginalDocumentId(), k -> new ArrayList<>());
            renditionData.add(rendition);
        });
        return renditions;
    }
}
