/*
 * Message payload holding one contentRef string, which Jackson fills through the annotated
 * constructor from the JSON property of that name. There is no setter, and equality, hashing and
 * printing all rest on that field.
 */
package com.galdalor.portal.contentservices.repository.stream.contentref;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * ContentRef events
 */
public class DeleteContentRefEvent {

  private String contentRef;

  /**
   * Constructs a new ContentRef event
   */
  @JsonCreator
  public DeleteContentRefEvent(@JsonProperty("contentRef") final String contentRef) {
    this.contentRef = contentRef;
  }

  public String getContentRef() {
    return contentRef;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Null and objects of any other class, subclasses included, never match. Two events whose
    // contentRef is null are equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DeleteContentRefEvent that = (DeleteContentRefEvent) o;
    return Objects.equals(contentRef, that.contentRef);
  }

  @Override
  public int hashCode() {
    return Objects.hash(contentRef);
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("contentRef", contentRef)
        .toString();
  }
}
