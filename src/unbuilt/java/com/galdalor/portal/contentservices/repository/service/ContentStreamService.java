/*
 * Serves the stored content of repository objects, either as a CMIS ContentStream or by writing it
 * into an HTTP response. Most public reads come in pairs: the plain method calls
 * ContentApiValidator.assertNotAPrivateRepository first and then delegates to its Unrestricted
 * twin, which does the lookup without that call. Lookups by id or path go through
 * ContentApiQueryService, and the first match is passed to MultipartStreamHandler. A miss writes a
 * small JSON body with status 404. The relationship variants resolve the relationship and render
 * its target object.
 */
package com.galdalor.portal.contentservices.repository.service;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;
import com.galdalor.portal.contentservices.model.ContentHolder;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.repository.dao.ContentStreamDao;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiQueryService;
import com.galdalor.portal.contentservices.repository.service.api.RelationshipService;
import com.galdalor.portal.contentservices.repository.service.api.util.ContentApiValidator;
import com.galdalor.portal.contentservices.repository.util.CmisUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.annotation.Transactional;

public class ContentStreamService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentStreamService.class);
    private final ObjectDataDao objectDataDao;
    private final ContentStreamDao contentStreamDao;
    private final RelationshipService relationshipService;
    private final ContentApiQueryService contentApiQueryService;
    /**
     * Writes a found Document into the response; render turns its IOException into a
     * CmisRuntimeException.
     */
    private final MultipartStreamHandler multipartStreamHandler;
    /**
     * Consulted only by the methods without the Unrestricted suffix, and always before any lookup
     * they make.
     */
    private final ContentApiValidator contentApiValidator;

    /**
     * Construct a new content stream service.
     */
    public ContentStreamService(ObjectDataDao objectDataDao, ContentStreamDao contentStreamDao, RelationshipService relationshipService,
                                ContentApiQueryService contentApiQueryService, MultipartStreamHandler multipartStreamHandler,
                                ContentApiValidator contentApiValidator) {
        this.objectDataDao = objectDataDao;
        this.contentStreamDao = contentStreamDao;
        this.relationshipService = relationshipService;
        this.contentApiQueryService = contentApiQueryService;
        this.multipartStreamHandler = multipartStreamHandler;
        this.contentApiValidator = contentApiValidator;
    }

    @Transactional(readOnly = true)
    public ContentStream getContentStream(String repositoryId, String objectId) {
        contentApiValidator.assertNotAPrivateRepository(repositoryId);
        return getContentStreamUnrestricted(repositoryId, objectId);
    }

    @Transactional(readOnly = true)
    public ContentStream getContentStreamUnrestricted(String repositoryId, String objectId) {
        // A blank repositoryId fails fast, but objectId is not checked here and goes to the DAO as
        // given.
        if (StringUtils.isBlank(repositoryId)) throw new IllegalArgumentException("repositoryId should be defined");

        RepositoryObject objectData = objectDataDao.getObjectByObjectId(repositoryId, objectId);
        // An unknown object gives null rather than an exception, and so does a stream that cannot
        // be opened, so callers must null-check the result.
        if (objectData == null) {
            LOGGER.warn("Can't find object [{}].", objectId);
            return null;
        }
        return loadContentStream(objectData).orElse(null);
    }

    /**
     * Gives empty when the DAO returns no stream or throws IOException, logging either case;
     * getContentStreamUnrestricted then turns empty into null.
     */
    private Optional<ContentStream> loadContentStream(RepositoryObject objectData) {
        try {
            InputStream inputStream = contentStreamDao.getInputStream(objectData);
            if (inputStream == null) {
                LOGGER.error("Input stream is null for object: [{}]", objectData.getId());
                return Optional.empty();
            }
            // Runs only once a stream exists and before CmisUtils.createContentStream receives the
            // object, so a failed open never reaches it.
            objectData.initializeProperties(null, null);
            return Optional.of(CmisUtils.createContentStream(objectData, inputStream));
        } catch (IOException e) {
            LOGGER.error("Can not retrieve the content stream for the document {}", objectData.getId(), e);
            return Optional.empty();
        }
    }

    /**
     * The identifier is the id or path used for the lookup and appears only in the log and
     * exception messages.
     */
    private void render(String identifier, Document document, HttpServletRequest request, HttpServletResponse response) {
        try {
            multipartStreamHandler.serveStream(document, request, response);
        } catch (IOException e) {
            LOGGER.error("Could not write stream to response for document {}", identifier);
            throw new CmisRuntimeException("Failed write stream to response for document  " + identifier, e);
        }
    }

    @Transactional(readOnly = true)
    public void renderContentById(String repositoryId, String objectId, HttpServletRequest request, HttpServletResponse response) {
        contentApiValidator.assertNotAPrivateRepository(repositoryId);
        renderContentByIdUnrestricted(repositoryId, objectId, request, response);
    }
    @Transactional(readOnly = true)
    public void renderContentByIdUnrestricted(String repositoryId, String objectId, HttpServletRequest request, HttpServletResponse response) {
        // Only the first document of the query result is used; any further matches for the same id
        // are ignored.
        Collection<Document> query = contentApiQueryService.queryUnrestricted(QueryRequest.noDefaults().repository(repositoryId).loadProperties(true).ids(objectId));
        Optional<Document> optionalDocument = query.stream().findFirst();
        if (!optionalDocument.isPresent()) {
            // The JSON error body replaces rendering, and the early return keeps render from
            // running on the same response.
            error(objectId, "Document Not found", HttpStatus.NOT_FOUND.value(), response);
            return;
        }
        render(objectId, optionalDocument.get(), request, response);
    }

    @Transactional(readOnly = true)
    public void renderContentByPath(String repositoryId, String path, HttpServletRequest request, HttpServletResponse response) {
        contentApiValidator.assertNotAPrivateRepository(repositoryId);
        renderContentByPathUnrestricted(repositoryId, path, request, response);
    }
    @Transactional(readOnly = true)
    public void renderContentByPathUnrestricted(String repositoryId, String path, HttpServletRequest request, HttpServletResponse response) {
        // prependIfMissing turns "docs/a.pdf" into "/docs/a.pdf" and leaves "/docs/a.pdf"
        // unchanged; the error message still uses the path as passed.
        Collection<Document> query = contentApiQueryService.queryUnrestricted(
                QueryRequest.noDefaults().repository(repositoryId).loadProperties(true).paths(StringUtils.prependIfMissing(path, "/")));
        Optional<Document> optionalDocument = query.stream().findFirst();
        if (!optionalDocument.isPresent()) {
            error(path, "Not found", HttpStatus.NOT_FOUND.value(), response);
            return;
        }
        render(path, optionalDocument.get(), request, response);
    }

    /**
     * Passes the upload straight to the DAO, with no repository check and no transaction
     * annotation.
     */
    public ContentHolder createContent(InputStream inputStream) {
        return contentStreamDao.createContent(inputStream);
    }

    @Transactional(readOnly = true)
    public void renderContentStreamByRelationshipId(String relationshipId, HttpServletRequest request, HttpServletResponse response) {
        try {
            RepositoryRelationship relationship = relationshipService.getRelationship(relationshipId);
            // The source object's repository is checked here, and renderContentById then checks
            // the target repository, so both checks must pass before anything is written.
            contentApiValidator.assertNotAPrivateRepository(relationship.getSourceObject().getRepositoryId());
            renderContentById(relationship.getTargetRepositoryId(), relationship.getTargetObjectId(), request, response);
        } catch (CmisObjectNotFoundException e) {
            // The try also covers rendering, so a CmisObjectNotFoundException thrown while the
            // target is queried also ends here as 400. A relationship whose target document is
            // missing gives 404 from the id lookup instead.
            error(relationshipId, "Relationships not found", HttpStatus.BAD_REQUEST.value(), response);
        }
    }

    @Transactional(readOnly = true)
    public void renderContentStreamByRelationshipIdUnrestricted(String relationshipId, HttpServletRequest request, HttpServletResponse response) {
        try {
            RepositoryRelationship relationship = relationshipService.getRelationship(relationshipId);
            renderContentByIdUnrestricted(relationship.getTargetRepositoryId(), relationship.getTargetObjectId(), request, response);
        } catch (CmisObjectNotFoundException e) {
            error(relationshipId, "Relationships not found", HttpStatus.BAD_REQUEST.value(), response);
        }
    }

    private void error(String identifier, String message, int statusCode, HttpServletResponse response) {
        // The message is inserted without JSON escaping, so it must stay fixed text with no
        // quotes; the callers pass only literals.
        String jsonMessage = String.format("{\"message\": \"%s\"}", message);
        response.setContentType("application/json");
        // Content type and status are set before the output stream is opened, because they cannot
        // change once body bytes are committed.
        response.setStatus(statusCode);
        try {
            // try-with-resources closes the servlet stream after the write, which finishes the
            // response body.
            try (ServletOutputStream outputStream = response.getOutputStream()) {
                IOUtils.write(jsonMessage, outputStream, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LOGGER.error("Exception while determining content stream length. Message {}", identifier);
            throw new CmisRuntimeException("Failed read stream of object " + identifier, e);
        }
    }
}
