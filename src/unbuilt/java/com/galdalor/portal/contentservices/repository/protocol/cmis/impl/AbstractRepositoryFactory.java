/*
 * Keeps two per-key caches: one of repository service beans and one of each repository's private
 * flag, both filled from definitions read through a RepositoryDefinitionService.
 * setApplicationContext must run before init. init fetches the definition service from the
 * context, builds a service for each stored definition, and then reads whether multi-tenancy is
 * on. Every lookup goes through createRepositoryKey, which pairs the repository id with the
 * current tenant when multi-tenancy is on, so the same id under two tenants gives two separate
 * entries. Subclasses choose the concrete service class, and the factory creates it as an
 * autowired bean for each repository.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.impl;

import com.galdalor.buildingblocks.multitenancy.MultiTenancyConfigurationProperties;
import com.galdalor.buildingblocks.multitenancy.Tenant;
import com.galdalor.buildingblocks.multitenancy.TenantContext;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.repository.service.api.RepositoryDefinitionService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractRepositoryFactory<T extends RepositoryService> implements ApplicationContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRepositoryFactory.class);

    /**
     * Filled by init, by cache misses in getRepositoryService and by
     * createRepositoryFromCmisRepositoriesType. Entries are dropped one id at a time by
     * removeRepositoryService.
     */
    private final Map<RepositoryKey, T> repositoryServiceMap = new HashMap<>();
    /**
     * A missing entry means the flag has not been looked up yet. It does not mean the repository
     * is public.
     */
    private final Map<RepositoryKey, Boolean> privateRepositoryCache = new HashMap<>();
    private ApplicationContext context;
    
    private RepositoryDefinitionService repositoryDefinitionService;
    /**
     * Stays false unless a MultiTenancyConfigurationProperties bean exists and reports that
     * multi-tenancy is enabled.
     */
    private boolean multiTenancyEnabled;

    /**
     * Hook for subclasses: the class instantiated as a bean for each repository service.
     */
    public abstract Class<? extends T> getRepositoryClass();

    @Transactional(readOnly = true)
    public RepositoryDefinition getRepositoryDefinition(String repositoryId) {
        return repositoryDefinitionService.getRepositoryDefinition(repositoryId);
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<RepositoryDefinition> getRepositoryDefinitions() {
        return repositoryDefinitionService.getRepositoriesDefinitions();
    }

    /**
     * Needs the context to be set first. It overwrites any service passed to
     * setRepositoryDefinitionService.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public void init() {
        repositoryDefinitionService = context.getBean(RepositoryDefinitionService.class);
        // Runs before multiTenancyEnabled is read, so every key created here carries the
        // single-tenancy marker.
        loadDefaultRepositories();

        try {
            MultiTenancyConfigurationProperties multiTenancyConfProperties = context.getBean(MultiTenancyConfigurationProperties.class);
            this.multiTenancyEnabled = multiTenancyConfProperties.isEnabled();
        } catch (NoSuchBeanDefinitionException e) {
            // Multi tenancy not used
        }
    }

    private void loadDefaultRepositories() {
        List<RepositoryDefinition> repositoryDefinitions = repositoryDefinitionService.getRepositoriesDefinitions();
        for (RepositoryDefinition repositoryDefinition : repositoryDefinitions) {
            createAndCacheRepositoryService(repositoryDefinition.getRepositoryId());
        }
    }

    @Transactional
    public void createRepositoryFromCmisRepositoriesType(CmisRepositoriesType cmisRepositoriesType) {
        LOGGER.debug("createRepositoryFromCmisResositoriesType({} types)", cmisRepositoriesType.getRepository().size());
        for (CmisRepositoryType cmisRepositoryType : cmisRepositoriesType.getRepository()) {
            RepositoryKey repositoryKey = createRepositoryKey(cmisRepositoryType.getRepositoryId());

            // Ids already cached under the current key are skipped completely: no definition is
            // stored and no root object is created. An id repeated in the input is therefore
            // handled only once.
            if (!repositoryServiceMap.containsKey(repositoryKey)) {
                repositoryDefinitionService.createRepository(cmisRepositoryType);

                T repositoryService = context.getAutowireCapableBeanFactory().createBean(getRepositoryClass());
                repositoryService.setRepositoryId(cmisRepositoryType.getRepositoryId());
                // Only this path creates the root repository object. Services built by
                // createAndCacheRepositoryService get just their id.
                repositoryService.createRootRepositoryObject();
                repositoryServiceMap.put(repositoryKey, repositoryService);
                // Caches the flag straight from the input, so later private or public checks need
                // no definition lookup.
                privateRepositoryCache.put(repositoryKey, cmisRepositoryType.isPrivate());
            }
        }
    }

    @Transactional
    public void deleteRepository(String repositoryId) {
        try {
            // If this throws RepositoryNotFoundException, the catch skips both cache removals, and
            // any cached service and flag for the id remain.
            repositoryDefinitionService.deleteRepository(repositoryId);
            removeRepositoryService(repositoryId);
            privateRepositoryCache.remove(createRepositoryKey(repositoryId));
        } catch (RepositoryNotFoundException repoNotFoundExc) {
            LOGGER.info("Repository not found. Skipping repository with id: {} ", repositoryId);
        }
    }

    @Transactional
    public void clearRepository(String repositoryId) {
        // Clears only the stored content. The cached service and private flag are kept.
        repositoryDefinitionService.clearRepository(repositoryId);

    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.context = applicationContext;
    }

    /**
     * @throws RepositoryNotFoundException
     *            if repository is not found
     * @apiNote Returns RepositoryService instance. The repository service is lazily initialized
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryService getRepositoryService(String repositoryId) {
        // get repository service from map
        T repositoryService = repositoryServiceMap.get(createRepositoryKey(repositoryId));
        if (repositoryService != null) {
            return repositoryService;
        }

        // cache miss: query for the repository configuration
        RepositoryDefinition repositoryDefinition = repositoryDefinitionService.getRepositoryDefinition(repositoryId);
        // A null definition becomes RepositoryNotFoundException. Any other exception from the
        // lookup propagates unchanged.
        if (repositoryDefinition == null) {
            throw new RepositoryNotFoundException(repositoryId);
        }

        // cache the repository service
        return createAndCacheRepositoryService(repositoryId);
    }

    /**
     * @param repositoryId repositoryId
     * @return boolean that indicates if public repository.
     */
    @Transactional(readOnly = true)
    public boolean checkIsPublicRepository(final String repositoryId) {
        Boolean isPrivate = getRepositoryPrivateFlag(repositoryId);
        // An unknown repository gives false here and also in checkIsPrivateRepository, so an id
        // can be neither public nor private.
        if (isPrivate == null) {
            return false;
        }
        return !isPrivate;
    }

    /**
     * @param repositoryId
     * @return boolean that indicates if private repository.
     */
    @Transactional(readOnly = true)
    public boolean checkIsPrivateRepository(final String repositoryId) {
        Boolean isPrivate = getRepositoryPrivateFlag(repositoryId);
        if (isPrivate == null) {
            return false;
        }
        return isPrivate;
    }

    private Boolean getRepositoryPrivateFlag(final String repositoryId) {
        RepositoryKey repositoryKey = createRepositoryKey(repositoryId);
        Boolean isPrivate = privateRepositoryCache.get(repositoryKey);
        if (isPrivate == null) {
            // Only definitions that are found get cached, so an unknown id queries the service on
            // every call.
            RepositoryDefinition repositoryDefinition = repositoryDefinitionService.getRepositoryDefinition(repositoryId);
            if (repositoryDefinition == null) {
                return null;
            }
            privateRepositoryCache.put(repositoryKey, repositoryDefinition.isPrivate());
            return repositoryDefinition.isPrivate();
        }
        return isPrivate;
    }

    private T createAndCacheRepositoryService(String repositoryId) {
        // Builds a new bean on each call and replaces any existing entry under the same key.
        T createdRepositoryService = context.getAutowireCapableBeanFactory().createBean(getRepositoryClass());
        createdRepositoryService.setRepositoryId(repositoryId);

        repositoryServiceMap.put(createRepositoryKey(repositoryId), createdRepositoryService);
        return createdRepositoryService;
    }

    public void removeRepositoryService(String repositoryId) {
        repositoryServiceMap.remove(createRepositoryKey(repositoryId));
    }

    public void setRepositoryDefinitionService(RepositoryDefinitionService repositoryDefinitionService) {
        this.repositoryDefinitionService = repositoryDefinitionService;
    }

    private RepositoryKey createRepositoryKey(String repositoryId) {
        // The tenant is read from TenantContext at call time. For example, with tenant "t1" the id
        // "docs" gives key ("t1","docs"). With no tenant, or with multi-tenancy off, it gives
        // ("<single-tenancy>","docs").
        if (multiTenancyEnabled) {
            Optional<Tenant> tenantOptional = TenantContext.getTenant();

            return tenantOptional
                    .map(t -> new RepositoryKey(t.getId(), repositoryId))
                    .orElseGet(() -> new RepositoryKey(repositoryId));
        }

        return new RepositoryKey(repositoryId);
    }

    /**
     * Value key used by both caches. Equality and hash combine the tenant id and the repository
     * id.
     */
    private static final class RepositoryKey {
        private static final String SINGLE_TENANCY = "<single-tenancy>";

        private final String tenantId;
        private final String repositoryId;

        RepositoryKey(String tenantId, String repositoryId) {
            this.tenantId = tenantId;
            this.repositoryId = repositoryId;
        }

        RepositoryKey(String repositoryId) {
            this(SINGLE_TENANCY, repositoryId);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RepositoryKey that = (RepositoryKey) o;
            // A tenant key and the marker key for the same repository id compare unequal, so they
            // never share cache entries.
            return tenantId.equals(that.tenantId) &&
                   repositoryId.equals(that.repositoryId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(tenantId, repositoryId);
        }
    }
}
