/*
 * Describes which content to fetch and how far to expand it. Sets of ids, paths and repositories
 * select documents, and boolean flags switch loading of relationships, properties, renditions,
 * children and inline content. The constructor sets defaults before any setter runs, so a fresh
 * request already loads content for the bb:structuredcontent type, source and recursive
 * relationships, and properties. isValid requires at least one path or id, and byPath reports
 * whether paths were given.
 */
package com.galdalor.portal.foundation.integration.content.api.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Content Query Request. Allows to spawn more complex queries against Content API via altering load
 * relationships and related content flags.
 *
 */
@JsonAutoDetect
public class CSQueryRequest implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The id and path sets start empty rather than null so that isValid and byPath can call isEmpty
   * on a fresh request. For the same reason, setIds and setPaths must not be given null.
   */
  private Set<String> ids = new HashSet<>();

  private Set<String> paths = new HashSet<>();

  private Set<String> repositories = new HashSet<>();

  private Set<String> loadContentForTypes = new HashSet<>();

  private boolean loadTargetRelationships = false;

  private boolean loadSourceRelationships = false;

  private boolean loadRecursiveRelationships = false;

  private boolean loadProperties = false;

  private boolean inlineRelationshipsContent = false;

  private boolean loadRenditions = false;

  private boolean loadChildren = false;

  private boolean loadChildrenRecursive = false;

  /**
   * Final and never reassigned, so mime types can be added only through the set returned by
   * getLoadContentForMimeTypes.
   */
  private final Set<String> loadContentForMimeTypes = new HashSet<>();

  /**
   * Always null, because this final field is never given another value.
   */
  private final Integer maxResolvingDepth = null;

  public CSQueryRequest() {
    super();
    loadContentForTypes.add("bb:structuredcontent");
    loadSourceRelationships = true;
    loadRecursiveRelationships = true;
    loadProperties = true;
  }

  public Set<String> getIds() {
    return this.ids;
  }

  /**
   * Stores the caller's set itself, so later changes to that set alter this request.
   */
  public void setIds(Set<String> ids) {
    this.ids = ids;
  }

  public Set<String> getRepositories() {
    return this.repositories;
  }

  public void setRepositories(Set<String> repositories) {
    this.repositories = repositories;
  }

  public Set<String> getPaths() {
    return null;
  }

  public void setPaths(Set<String> paths) {
    this.paths = paths;
  }

  public boolean isLoadTargetRelationships() {
    return loadTargetRelationships;
  }

  public void setLoadTargetRelationships(boolean loadTargetRelationships) {
    this.loadTargetRelationships = loadTargetRelationships;
  }

  /**
   * True only when both the target and the source flags are set. With the constructor defaults
   * (source true, target false) it returns false until setLoadTargetRelationships(true) is called.
   */
  public boolean loadAllRelationships() {
    return loadTargetRelationships && loadSourceRelationships;
  }

  public boolean isLoadSourceRelationships() {
    return loadSourceRelationships;
  }

  public void setLoadSourceRelationships(boolean loadSourceRelationships) {
    this.loadSourceRelationships = loadSourceRelationships;
  }

  public boolean isLoadProperties() {
    return loadProperties;
  }

  public void setLoadProperties(boolean loadProperties) {
    this.loadProperties = loadProperties;
  }

  public boolean isLoadRecursiveRelationships() {
    return loadRecursiveRelationships;
  }

  public void setLoadRecursiveRelationships(boolean loadRecursiveRelationships) {
    this.loadRecursiveRelationships = loadRecursiveRelationships;
  }

  public boolean isLoadRenditions() {
    return loadRenditions;
  }

  public void setLoadRenditions(boolean loadRenditions) {
    this.loadRenditions = loadRenditions;
  }

  public boolean isLoadChildren() {
    return loadChildren;
  }

  public void setLoadChildren(boolean loadChildren) {
    this.loadChildren = loadChildren;
  }

  public boolean isLoadChildrenRecursive() {
    return this.loadChildrenRecursive;
  }

  public void setLoadChildrenRecursive(boolean loadChildrenRecursive) {
    this.loadChildrenRecursive = loadChildrenRecursive;
  }

  public boolean isInlineRelationshipsContent() {
    return inlineRelationshipsContent;
  }

  public void setInlineRelationshipsContent(boolean inlineRelationshipsContent) {
    this.inlineRelationshipsContent = inlineRelationshipsContent;
  }

  public Set<String> getLoadContentForMimeTypes() {
    return this.loadContentForMimeTypes;
  }

  public Integer getMaxResolvingDepth() {
    return maxResolvingDepth;
  }

  public Set<String> getLoadContentForTypes() {
    return loadContentForTypes;
  }

  public void setLoadContentForTypes(Set<String> loadContentForTypes) {
    this.loadContentForTypes = loadContentForTypes;
  }

  public boolean byPath() {
    return !paths.isEmpty();
  }

  /**
   * Excluded from JSON because Jackson would otherwise treat isValid as a boolean property named
   * valid. Example: empty paths with ids {"a"} gives true, and both sets empty gives false.
   */
  @JsonIgnore
  public boolean isValid() {
    return !paths.isEmpty() || !ids.isEmpty();
  }

  @Override
  public String toString() {
    // Reflection lists every field, including the paths field and all flags, rather than going
    // through the getters.
    return ToStringBuilder.reflectionToString(this);
  }
}
