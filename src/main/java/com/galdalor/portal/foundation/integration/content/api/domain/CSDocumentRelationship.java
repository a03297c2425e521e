package com.galdalor.portal.foundation.integration.content.api.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * A relationship of a content services document, as the content API returns it: its id, the id of
 * the document it starts from, the id of the document it points to and that document's repository.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CSDocumentRelationship implements Serializable {

  /**
   * Changing this value makes instances serialized before the change unreadable.
   */
  private static final long serialVersionUID = 1L;

  private final String id;

  private final String from;

  private final String to;

  private final String toRepositoryId;

  /**
   * Jackson builds the object through this constructor and then sets the final fields directly,
   * because fields are visible to it and getters are not. All four fields start as null.
   */
  public CSDocumentRelationship() {
    this(null, null, null, null);
  }

  public CSDocumentRelationship(String id, String from, String to, String toRepositoryId) {
    this.id = id;
    this.from = from;
    this.to = to;
    this.toRepositoryId = toRepositoryId;
  }

  public String getId() {
    return id;
  }

  public String getFrom() {
    return from;
  }

  public String getTo() {
    return to;
  }

  public String getToRepositoryId() {
    return toRepositoryId;
  }
}
