/*
 * Manages repository definitions through the DAO and uses ObjectService to delete or rebuild a
 * repository's stored objects. Each method runs in its own transaction, so contents and definition
 * change together or not at all. Deleting removes the contents first and then the definition;
 * clearing keeps the definition and leaves only a fresh root.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.repository.dao.RepositoryDefinitionDao;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RepositoryDefinitionService {

    private final RepositoryDefinitionDao repositoryDefinitionDao;
    private final ObjectService objectService;

    @Autowired
    public RepositoryDefinitionService(
        final RepositoryDefinitionDao repositoryDefinitionDao,
        final ObjectService objectService) {
        this.repositoryDefinitionDao = repositoryDefinitionDao;
        this.objectService = objectService;
    }

    /**
     * Copies the descriptive fields and the private flag from the given repository type into a new
     * definition and persists it; no root folder is created here.
     */
    @Transactional
    public void createRepository(final CmisRepositoryType repository) {
        RepositoryDefinition repositoryDefinition = new RepositoryDefinition();
        repositoryDefinition.setName(repository.getName());
        repositoryDefinition.setDescription(repository.getDescription());
        repositoryDefinition.setProductName(repository.getProductName());
        repositoryDefinition.setVendorName(repository.getVendorName());
        repositoryDefinition.setProductVersion(repository.getProductVersion());
        repositoryDefinition.setRepositoryId(repository.getRepositoryId());
        repositoryDefinition.setPrivate(repository.isPrivate());
        repositoryDefinitionDao.createRepositoryDefinition(repositoryDefinition);
    }

    /**
     * Read-only, and exceptions thrown inside do not mark the transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryDefinition getRepositoryDefinition(final String repositoryId) {
        return repositoryDefinitionDao.getByRepositoryId(repositoryId);
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<RepositoryDefinition> getRepositoriesDefinitions() {
        return repositoryDefinitionDao.findAll();
    }

    @Transactional
    public void deleteRepository(final String repositoryId) {
        // The contents are deleted before the definition, both inside the same transaction.
        final RepositoryDefinition repositoryDefinition = repositoryDefinitionDao.getByRepositoryId(repositoryId);
        objectService.deleteRepositoryContents(repositoryDefinition);
        repositoryDefinitionDao.delete(repositoryDefinition);
    }

    @Transactional
    public void clearRepository(final String repositoryId) {
        final RepositoryDefinition repositoryDefinition = repositoryDefinitionDao.getByRepositoryId(repositoryId);
        // An unknown id fails with RepositoryNotFoundException before anything is deleted.
        if (repositoryDefinition == null) {
            throw new RepositoryNotFoundException(repositoryId);
        }
        objectService.deleteRepositoryContents(repositoryDefinition);
        // A new root is created after the contents are removed, so the repository stays usable but
        // empty.
        objectService.createRoot(repositoryId);
    }
}
