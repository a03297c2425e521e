/*
 * Turns a CMIS object's properties into a JSON document-event payload. It adds the repository id
 * as cmis:repositoryId, rejects objects lacking any required property, keeps one value per
 * property, and wraps the resulting map under succinctProperties.
 */
package com.galdalor.portal.contentservices.repository.stream.document;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import com.galdalor.portal.contentservices.repository.stream.exception.DocumentPropertiesException;
import com.galdalor.portal.contentservices.repository.util.CmisUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Maps {@link ObjectData} to stream document event succinct properties of
 * ObjectData and generated Json payload
 */
@Component
public class DocumentJsonMapper implements DocumentEventMapper {

  private static final String SUCCINCT_PROPERTIES = "succinctProperties";
  /**
   * Filled once in the static block below, in this order. Missing names appear in the exception
   * message in the same order.
   */
  private static final List<String> REQUIRED_PROPERTIES = new ArrayList<>();
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
      .registerModule(new JavaTimeModule())
      .findAndRegisterModules();

  static {
    REQUIRED_PROPERTIES.add("cmis:baseTypeId");
    REQUIRED_PROPERTIES.add("cmis:objectTypeId");
    REQUIRED_PROPERTIES.add("cmis:objectId");
    REQUIRED_PROPERTIES.add("cmis:name");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toDocumentPayload(final String repositoryId, final ObjectData objectData) {
    Map<String, PropertyData<?>> propertyDataMap = CmisUtils.getObjectDataPropertyData(objectData);

    // Written into the map returned by CmisUtils, replacing any entry under this key, so the
    // payload carries the caller's repositoryId.
    propertyDataMap.put("cmis:repositoryId", new PropertyStringImpl("cmis:repositoryId", repositoryId));
    List<String> missingProperties = getMissingProperties(propertyDataMap);
    // If, say, cmis:objectId and cmis:name are absent, this throws with a message listing
    // [cmis:objectId, cmis:name], and no payload is built.
    if (!missingProperties.isEmpty()) {
      throw new DocumentPropertiesException(String.format(
          "document with id[%s] does not contain all required properties, missing properties %s", objectData.getId(),
          missingProperties.toString()));
    }

    Map<String, Object> renditionData = new HashMap<>();
    // A multi-valued property keeps only its first value here. HashMap gives the keys no fixed
    // order in the JSON.
    propertyDataMap.forEach((propertyId, propertyData) ->
        renditionData.put(propertyId, propertyData.getFirstValue()));

    JsonNodeFactory nodeFactory = new JsonNodeFactory(false);
    ObjectNode objectNode = nodeFactory.objectNode();
    JsonNode jsonNode = OBJECT_MAPPER.valueToTree(renditionData);
    // The output is one JSON object whose only field, succinctProperties, holds the property map,
    // such as {"succinctProperties":{"cmis:name":"a.pdf",...}}.
    objectNode.set(SUCCINCT_PROPERTIES, jsonNode);
    return objectNode.toString();
  }

  private static List<String> getMissingProperties(final Map<String, PropertyData<?>> propertyDataMap) {
    List<String> missingProperties = new ArrayList<>();
    REQUIRED_PROPERTIES.forEach(key -> {
      if (!propertyDataMap.containsKey(key)) {
        missingProperties.add(key);
      }
    });
    return missingProperties;
  }

}
