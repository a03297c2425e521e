/*
 * Holds one content item, with its scalar attributes plus properties, renditions, children and
 * relationships. It maps to and from JSON through its fields alone, because getter detection is
 * switched off; null fields are omitted and unknown JSON keys are skipped. The no-arg constructor
 * leaves every scalar null and every collection empty and mutable. The full constructor wraps
 * supplied collections in unmodifiable views and keeps null collections as null.
 */
package com.galdalor.portal.foundation.integration.content.api.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Content Document. This represents a content stream element.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CSDocument implements Serializable {

  private static final long serialVersionUID = 1L;


  private final String path;


  private final String id;


  private final String content;


  private final String repositoryId;


  private final String type;


  private final Long length;


  private final Map<String, String> properties;


  private final List<CSDocument> renditions;


  private final Set<CSDocument> children;


  private final Set<CSDocumentRelationship> relationships;

  /**
   * Scalars stay null here, so the NON_NULL rule leaves them out of JSON output, while the empty
   * collections are not null and are still written.
   */
  public CSDocument() {
    super();
    this.path = null;
    this.id = null;
    this.content = null;
    this.repositoryId = null;
    this.type = null;
    this.length = null;
    this.properties = new HashMap<>();
    this.renditions = new ArrayList<>();
    this.children = new HashSet<>();
    this.relationships = new HashSet<>();
  }


  /**
   * Collections are wrapped, not copied, so later changes to the caller's collections show through
   * these views, and writes made through the getters throw UnsupportedOperationException.
   */
  public CSDocument(String path, String id, String objectContent, Long objectContentLength,
                    Map<String, String> properties, String type, List<CSDocument> renditions,
                    Set<CSDocument> children, Set<CSDocumentRelationship> relationships, String repositoryId) {
    super();
    this.path = path;
    this.id = id;
    this.content = objectContent;
    this.length = objectContentLength;
    this.type = type;
    this.repositoryId = repositoryId;
    this.renditions = renditions == null ? null : Collections.unmodifiableList(renditions);
    this.properties = properties == null ? null : Collections.unmodifiableMap(properties);
    this.children = children == null ? null : Collections.unmodifiableSet(children);
    this.relationships = relationships == null ? null : Collections.unmodifiableSet(relationships);
  }

  public String getPath() { return path; }

  public String getType() { return type; }

  public String getId() {
    return id;
  }

  public String getContent() {
    return content;
  }

  public String getRepositoryId() { return repositoryId; }

  public Long getLength() {
    return length;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public Set<CSDocumentRelationship> getRelationships() {
    return relationships;
  }

  public List<CSDocument> getRenditions() {
    return renditions;
  }

  public Set<CSDocument> getChildren() {
    return children;
  }

  public boolean isStructuredContent() {
    // Lowers the type before comparing, so "BB:StructuredContent" matches as well. A null type, as
    // the no-arg constructor leaves it, makes toLowerCase throw NullPointerException, so callers
    // need a non-null type.
    return getType().toLowerCase().equals("bb:structuredcontent");
  }
}
