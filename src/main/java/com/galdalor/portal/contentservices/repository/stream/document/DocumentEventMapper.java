package com.galdalor.portal.contentservices.repository.stream.document;

import org.apache.chemistry.opencmis.commons.data.ObjectData;

/**
 * Mapper to transfer spring stream event with information about documents
 */
public interface DocumentEventMapper {

  /**
   * Given an {@link ObjectData}, will map the binary object to a document JSON payload.
   *
   * @param repositoryId the ID of the repository
   * @param objectData   document metadata to be transferred
   * @return a surrogate string-JSON type for the document
   */
  String toDocumentPayload(String repositoryId, ObjectData objectData);
}
