/*
 * Reverts objects to earlier versions across repositories. The public revert first rejects
 * requests naming any private repository, then delegates to the unrestricted variant, which
 * handles each item with the repository service for its own repository id.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.contentservices.content.domain.RevertRequest;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiVersionService;
import com.galdalor.portal.contentservices.repository.service.api.util.ContentApiValidator;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

public class ContentApiVersionServiceImpl implements ContentApiVersionService {
    private final RepositoryFactory repositoryFactory;
    private final ContentApiValidator contentApiValidator;

    public ContentApiVersionServiceImpl(
        RepositoryFactory repositoryFactory,
        ContentApiValidator contentApiValidator
    ) {
        this.repositoryFactory = repositoryFactory;
        this.contentApiValidator = contentApiValidator;
    }

    @Override
    @Transactional
    public Set<String> revert(RevertRequest revertRequest) {
        contentApiValidator.assertNoPrivateRepositories(revertRequest
            .getItems()
            .stream()
            .map(RevertRequest.Item::getRepositoryId)
            .collect(Collectors.toSet()));
        return revertUnrestricted(revertRequest);
    }

    @Override
    @Transactional
    public Set<String> revertUnrestricted(RevertRequest revertRequest) {
        final Set<String> ids = new HashSet<>();
        // The returned set holds the item ids from the request, not ids of new versions, and
        // duplicate ids collapse into one. Items are reverted in request order, and a failing
        // revert throws out of the loop, leaving later items untouched.
        revertRequest.getItems().forEach(item -> {
            RepositoryService repositoryService = repositoryFactory.getRepositoryService(item.getRepositoryId());
            ids.add(item.getId());
            repositoryService.revertVersion(item.getId(), item.getVersion());
        });
        return ids;
    }
}
