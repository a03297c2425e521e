package com.galdalor.portal.contentservices.repository.service.api.util;

import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Performs checks in between different steps related to processing an API request.
 */
@Component("contentApiValidator")
public class ContentApiValidator {

  private final RepositoryFactory repositoryFactory;

  @Autowired
  public ContentApiValidator(final RepositoryFactory repositoryFactory) {
    this.repositoryFactory = repositoryFactory;
  }

  /**
   * Check to see if the provided repositoryId is private or not.
   */
  public void assertNotAPrivateRepository(final String repositoryId) {
    // A private repository is reported as not found rather than forbidden, so callers cannot tell
    // it exists.
    if (repositoryFactory.checkIsPrivateRepository(repositoryId)) {
      throw new RepositoryNotFoundException(repositoryId);
    }
  }

  /**
   * Provided a Collection of repositoryIds, checks to see if any of them are private. If one does
   * appear to be a private, will throw an appropriate exception.
   */
  public void assertNoPrivateRepositories(final Collection<String> repositoryIds) {
    // Stops at the first private id in iteration order; an empty collection passes.
    Optional<String> privateRepoId = getIdOfFirstPrivateRepository(repositoryIds);

    // Only the first private id found is named in the exception, even when several are private.
    if (privateRepoId.isPresent()) {
      throw new RepositoryNotFoundException(privateRepoId.get());
    }
  }

  /**
   * Given a Collection of {@link Document}, checks to see if any of them are a part of a private
   * repo.
   */
  public void assertNoDocumentsFromPrivateRepositories(
      final Collection<Document> documents) {
    // Every document's repository is checked, including duplicates; an empty collection passes
    // without calling the factory.
    assertNoPrivateRepositories(getRepositoryIdsFromDocuments(documents));
  }

  private Collection<String> getRepositoryIdsFromDocuments(final Collection<Document> documents) {
    return documents
        .stream()
        .map(Document::repositoryId)
        .collect(Collectors.toList());
  }

  /**
   * Short-circuits, so the factory is asked only up to and including the first private id.
   */
  private Optional<String> getIdOfFirstPrivateRepository(final Collection<String> repositoryIds) {
    return repositoryIds
        .stream()
        .filter(repositoryFactory::checkIsPrivateRepository)
        .findFirst();
  }
}
