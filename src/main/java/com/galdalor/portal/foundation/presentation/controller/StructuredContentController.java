/*
 * Exposes HTTP endpoints for structured content: POST stores a new instance in a repository, PUT
 * replaces an existing instance's data, and two GETs return a type's schema text, one for a named
 * portal and one for "[BBHOST]". The write handlers parse the raw body as JSON and extract fields
 * with getValue and getNode, which throw FoundationIllegalArgumentException for absent keys. They
 * then pass the values to the business service, which validates and stores. Both write handlers
 * reply 204 with no body and discard the returned document.
 */
package com.galdalor.portal.foundation.presentation.controller;

import static com.galdalor.portal.foundation.business.service.StructuredContentJsonConstants.JSON_SCHEMA_DOCUMENT_TYPE_UTF8;

import com.galdalor.portal.foundation.business.exceptions.StructuredContentException;
import com.galdalor.portal.foundation.business.service.StructuredContentBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller("structuredContentController")
public class StructuredContentController extends AbstractBaseController {

    /**
     * Does all validation and storage; this controller only parses and forwards.
     */
    private final transient StructuredContentBusinessService structuredContentBusinessService;

    @Autowired
    public StructuredContentController(@Qualifier("scMarshaller") final Marshaller marshaller,
                                       final ApplicationConfiguration applicationConfiguration,
                                       final StructuredContentBusinessService structuredContentBusinessService) {
        // The marshaller and application configuration are handed to the base class; only the
        // service is kept here.
        super(marshaller, applicationConfiguration);
        this.structuredContentBusinessService = structuredContentBusinessService;
    }

    /**
     * Expects a JSON object body such as
     * {"cmisFolderObjectId":"f1","structuredContentType":"t","instanceName":"n","instanceData":{...},"portalName":"p"};
     * the repository comes from the path. The created document is discarded and the client gets
     * 204.
     */
    @RequestMapping(
            value = "/structuredcontent/repositories/{repositoryId}/instances",
            method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void createStructuredContentInstance(@RequestBody final String body,
                                                @PathVariable final String repositoryId)
            throws FoundationIllegalArgumentException, StructuredContentException {
        JsonNode root;

        try {
            // The body is parsed by hand from a String rather than bound, so malformed JSON
            // becomes a StructuredContentException with a fixed message and no cause attached.
            root = JsonLoader.fromString(body);
        } catch (final IOException e) {
            throw new StructuredContentException("Cannot create instance. Error parsing json in request body.");
        }

        // Required fields are checked one at a time in this order, so a body missing several of
        // them reports only the first. Values go through asText(), so a number 5 arrives as "5"
        // and a JSON null as the text "null".
        final String folderCmisObjectId = getValue(root, "cmisFolderObjectId", true,
            "Cannot create instance. Missing field 'cmisFolderObjectId'. Parent folder ID is required for storage.");
        final String typeName = getValue(root, "structuredContentType", true,
            "Cannot create instance. Missing field 'structuredContentType'. Structured " +
                    "Content Type required for validation.");
        final String instanceName = getValue(root, "instanceName", true,
                "Cannot create instance. Missing field 'instanceName'. Instance name is required for storage.");

        // Any JSON node is accepted here, including an explicit null; whether it fits is decided
        // by schema validation in the service.
        final JsonNode instance = getNode(root, "instanceData",
                "Cannot create instance. Missing field 'instanceData'. Instance data is required for storage.");
        // Optional: an absent key yields null, which the service replaces with "[BBHOST]"; an
        // explicit JSON null yields the text "null" and is used as a portal name.
        final String portalName = getValue(root, "portalName", false, null);

        structuredContentBusinessService.createStructuredContentInstance(portalName, instance, repositoryId,
                folderCmisObjectId, typeName, instanceName);
    }

    /**
     * Only instanceData and portalName are read from the body; the object id comes from the path.
     * The type is taken from the stored document, so a structuredContentType field in the body has
     * no effect.
     */
    @RequestMapping(
            value = "/structuredcontent/repositories/{repositoryId}/instances/{instanceCmisObjectId}",
            method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateStructuredContentInstance(@RequestBody final String body,
                                                @PathVariable final String repositoryId,
                                                @PathVariable final String instanceCmisObjectId)
            throws FoundationIllegalArgumentException, StructuredContentException {

        JsonNode root;

        try {
            // Malformed JSON gets the same fixed message as in create.
            root = JsonLoader.fromString(body);
        } catch (final IOException e) {
            throw new StructuredContentException("Cannot create instance. Error parsing json in request body.");
        }

        final JsonNode instance = getNode(root, "instanceData",
                "Cannot update instance. Missing field 'instanceData'. Instance data is required for update.");
        final String portalName = getValue(root, "portalName", false, null);

        structuredContentBusinessService.updateStructuredContentInstance(portalName, instance, repositoryId,
                instanceCmisObjectId);
    }

    /**
     * Has no portal segment, so the literal "[BBHOST]" is passed, the same value the service uses
     * when the portal name is empty. The schema text is returned as the body with the schema+json
     * media type.
     */
    @RequestMapping(value = "/typedefs/{typeName}",
            method = RequestMethod.GET,
            produces = JSON_SCHEMA_DOCUMENT_TYPE_UTF8)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public String getStructuredContentType(@PathVariable final String typeName) throws FoundationIllegalArgumentException, StructuredContentException {
        return structuredContentBusinessService.getStructuredContentType("[BBHOST]", typeName);
    }

    /**
     * Same lookup as the route above, scoped to the portal named in the path.
     */
    @RequestMapping(value = "/portals/{portalName}/typedefs/{typeName}",
            method = RequestMethod.GET,
            produces = JSON_SCHEMA_DOCUMENT_TYPE_UTF8)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public String getStructuredContentTypeForPortal(@PathVariable final String portalName,
                                                    @PathVariable final String typeName)
            throws FoundationIllegalArgumentException, StructuredContentException {
        return structuredContentBusinessService.getStructuredContentType(portalName, typeName);
    }

    /**
     * Safely reads json level with specific key.
     *
     * @param root   json root tree to traverse
     * @param key    the key to search for
     * @param errorOnNull should an error be triggered when key is not found
     * @param errorMessage error to throw when key is not found
     * @return the corresponding text value
     * @throws FoundationIllegalArgumentException when errorOnNull is true and key is not found
     */
    private String getValue(final JsonNode root, final String key, final boolean errorOnNull, final String errorMessage)
            throws FoundationIllegalArgumentException {
        // has() is false for absent keys and also for any non-object root, so a body that is a
        // JSON array or scalar fails every required field.
        if (!root.has(key)) {
            if (errorOnNull) {
                throw new FoundationIllegalArgumentException(errorMessage);
            }
            // Only reachable for optional fields, whose callers pass a null error message.
            return null;
        }

        // A present key with a JSON null value is returned as the text "null"; container values
        // give an empty string.
        return root.get(key).asText();
    }

    /**
     * Safely reads json node with specific key.
     *
     * @param root   json root tree to traverse
     * @param key    the key to search for
     * @param errorMessage error to throw when key is not found
     * @return the corresponding node
     * @throws FoundationIllegalArgumentException when key is not found
     */
    private JsonNode getNode(final JsonNode root, final String key, final String errorMessage)
            throws FoundationIllegalArgumentException {
        // Unlike getValue, there is no optional mode: an absent key always throws.
        if (!root.has(key)) {
            throw new FoundationIllegalArgumentException(errorMessage);
        }

        // Returns the node itself, so nested objects and arrays are kept intact.
        return root.get(key);
    }
}
