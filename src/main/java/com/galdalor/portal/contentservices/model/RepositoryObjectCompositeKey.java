package com.galdalor.portal.contentservices.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a repository object across repositories: the repository id together with the object
 * id. Two keys are equal when both parts are equal.
 */
public final class RepositoryObjectCompositeKey implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String repositoryId;

  private final String contentId;

  public RepositoryObjectCompositeKey(final String pRepositoryId, final String pContentId) {
    this.repositoryId = pRepositoryId;
    this.contentId = pContentId;
  }

  /**
   * There is no getter for the repository id; it is used only by equals, hashCode and toString.
   */
  public String getContentId() {
    return contentId;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RepositoryObjectCompositeKey)) {
      return false;
    }
    final RepositoryObjectCompositeKey that = (RepositoryObjectCompositeKey) o;
    return Objects.equals(repositoryId, that.repositoryId) && Objects.equals(contentId, that.contentId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(repositoryId, contentId);
  }

  @Override
  public String toString() {
    // For example, repository "r1" and content "c9" give "r1:c9"; a null part prints as "null".
    return repositoryId + ":" + contentId;
  }
}
