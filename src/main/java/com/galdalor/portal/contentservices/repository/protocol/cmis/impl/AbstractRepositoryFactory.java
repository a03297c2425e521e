/*
 * Keeps a cache of repository services, one per repository id, and routes repository-level calls
 * to the matching service. Each service is a fresh bean of the subclass-chosen class, created
 * through the application context. A separate base service, created by init, reads the stored
 * repository definitions. It answers the info queries and decides whether an uncached id may get a
 * service. init must run after the application context and bootstrap are set: it registers
 * services for stored definitions first, then bootstraps repositories from the schema locations.
 * Deleting or removing a repository evicts its cached service.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.impl;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.bootstrap.RepositoryBootstrap;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Transactional;
import org.xml.sax.InputSource;

/**
 * Keeps one repository service per repository id and creates them on demand.
 */
public abstract class AbstractRepositoryFactory<T extends RepositoryService> implements ApplicationContextAware,
        RepositoryFactory {
    /**
     * Keyed by repository id; every access to the map is synchronized on this factory, so
     * concurrent first calls for one id create a single service.
     */
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(AbstractRepositoryFactory.class);

    /**
     * Values are put only from createBean results, so a null from get means the id has no service
     * yet.
     */
    private final Map<String, T> repositoryServiceMap = new HashMap<String, T>();
    private RepositoryBootstrap repositoryBootstrap;
    private ApplicationContext context;
    /**
     * This repository is the one that is created from the context and is used to load the definitions
     */
    private RepositoryService baseRepositoryService;

    /**
     * Subclasses choose the service class; every service here, including the base one, is a new
     * bean of it with its dependencies autowired.
     */
    public abstract Class<? extends T> getRepositoryClass();

    /**
     * Filter repository list based on the given id
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryInfo getRepositoryInfo(final String repositoryId) {
        // Builds the info for every defined repository, including a root folder lookup for each,
        // and then scans for the id. StringUtils.equals is null-safe, so a null id matches only an
        // info whose id is null.
        List<RepositoryInfo> repositoryInfos = getRepositoryInfos();
        RepositoryInfo repositoryInfo = null;
        for (RepositoryInfo repoInfo : repositoryInfos) {
            if (StringUtils.equals(repositoryId, repoInfo.getId())) {
                repositoryInfo = repoInfo;
                break;
            }
        }
        // An unknown id is logged and reported as a CMIS object-not-found error instead of
        // returning null.
        if (repositoryInfo == null) {
            LOGGER.error(LogEvents.ERROR.GETTING_REPOSITORY_INFO_NOT_FOUND, repositoryId);
            throw new CmisObjectNotFoundException("Repository not found for repositoryId: " + repositoryId);
        }

        return repositoryInfo;
    }

    /**
     * Returns the list of available repositories
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<RepositoryInfo> getRepositoryInfos() {
        // Reads definitions through the base service only, so repositories without a cached
        // service are listed too; each call rebuilds the whole list.
        Map<String, RepositoryDefinition> repositoryDefinitionMap = baseRepositoryService.getRepositoriesDefinitions();
        List<RepositoryInfo> repositoryInfos = new ArrayList<RepositoryInfo>();
        for (RepositoryDefinition repositoryDefinition: repositoryDefinitionMap.values()) {
            // The root folder is fetched per repository because its id goes into the info; two
            // definitions mean two root lookups.
            RepositoryObject rootFolder = baseRepositoryService.getRootFolder(repositoryDefinition.getRepositoryId());
            RepositoryCmisServiceInfo repositoryInfo = createRepositoryInfo(repositoryDefinition, rootFolder.getId());
            repositoryInfos.add(repositoryInfo);
        }
        return repositoryInfos;
    }

    /**
     * Bootstrap the list of repositories
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public void init() throws IOException, JAXBException {
        // Must come first, because loadDefaultRepositories reads definitions through this base
        // service. context and repositoryBootstrap must already be set by their setters.
        baseRepositoryService = context.getAutowireCapableBeanFactory().createBean(getRepositoryClass());
        repositoryBootstrap.getSchemaLocations();
        loadDefaultRepositories();
    }

    /**
     * Registers services for the stored repository definitions, then bootstraps the repositories
     * from the configured schema locations
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    private synchronized void loadDefaultRepositories() throws IOException, JAXBException {
        // First pass: register a service for each stored definition, with only its id set. The
        // bootstrap pass below then treats these ids as existing and does not create them again.
        Map<String, RepositoryDefinition> repositoryDefinitionMap = baseRepositoryService.getRepositoriesDefinitions();
        for (RepositoryDefinition repositoryDefinition : repositoryDefinitionMap.values()) {
            T repositoryService = context.getAutowireCapableBeanFactory().createBean(getRepositoryClass());
            repositoryService.setRepositoryId(repositoryDefinition.getRepositoryId());
            repositoryServiceMap.put(repositoryDefinition.getRepositoryId(), repositoryService);
        }
        // Second pass: a schema location may resolve to several resources through the context's
        // pattern resolution, and resources that do not exist are skipped.
        for (String location : repositoryBootstrap.getSchemaLocations()) {
            Resource[] resources = context.getResources(location);
            for (Resource resource : resources) {
                if (resource.exists()) {
                    createRepositoryFromResource(resource);
                }
            }
        }
    }

    /**
     * @param resource - resource from which the repository definition will be created
     */
    @Override
    public void createRepositoryFromResource(Resource resource) throws IOException, JAXBException {
        LOGGER.debug("Bootstrapping repositories from " + resource.getFilename());
        // The resource stream is read as a SAX source and unmarshalled into the repositories root
        // type with the bootstrap's unmarshaller.
        SAXSource source = new SAXSource(new InputSource(resource.getInputStream()));
        Unmarshaller repositoryUnmarshaller = repositoryBootstrap.getUnmarshaller();
        // getValue unwraps the JAXBElement returned by the typed unmarshal; the result is passed
        // on to the synchronized creation method.
        CmisRepositoriesType cmisRepositoriesType = repositoryUnmarshaller.unmarshal(source,
                CmisRepositoriesType.class).getValue();
        createRepositoryFromCmisRepositoriesType(cmisRepositoriesType);
    }

    /**
     * Synchronized like the cache lookups, so bootstrapping cannot interleave with a lazy creation
     * in getRepositoryService.
     */
    @Override
    @Transactional
    public synchronized void createRepositoryFromCmisRepositoriesType(CmisRepositoriesType cmisRepositoriesType) throws IOException,
            JAXBException {
        LOGGER.debug("crateRepositoryFromCmisResositoriesType({} types)", cmisRepositoriesType.getRepository().size());
        for (CmisRepositoryType cmisRepositoryType : cmisRepositoriesType.getRepository()) {
            // A new id gets a fresh service that creates the repository, its root object and its
            // model, in that order. It is then cached under the id the service reports afterwards.
            // An id that is already cached only has its root object and model bootstrapped again.
            // Example: if loadDefaultRepositories registered stored id "a", a document listing "a"
            // and "b" creates "b" and only refreshes "a".
            if (repositoryServiceMap.get(cmisRepositoryType.getRepositoryId()) == null) {
                T repositoryService = context.getAutowireCapableBeanFactory().createBean(getRepositoryClass());
                repositoryService.createRepository(cmisRepositoryType);
                repositoryService.createRootRepositoryObject();
                repositoryService.modelBootStrap();
                repositoryServiceMap.put(repositoryService.getRepositoryId(), repositoryService);
            } else {
                repositoryServiceMap.get(cmisRepositoryType.getRepositoryId()).createRootRepositoryObject();
                repositoryServiceMap.get(cmisRepositoryType.getRepositoryId()).modelBootStrap();
            }
        }
    }

    @Override
    @Transactional
    public void deleteRepository(String repositoryId) throws IOException {
        // getRepositoryService throws RepositoryNotFoundException, logged with the delete event,
        // when the id has no definition.
        RepositoryService repositoryService = getRepositoryService(repositoryId,
                LogEvents.ERROR.REPOSITORY_MISSING_FOR_DELETE);
        if (repositoryService != null) {
            repositoryService.deleteRepository(repositoryId);
            // The cached service is evicted after deletion, so a later lookup checks the
            // definitions again instead of reusing it.
            removeRepositoryService(repositoryId);
        }
    }

    /**
     * @param repositoryId - Id of repository
     * @param streamId     - id of the stream to read
     * @return the content stream of the object
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ContentStream getContentStream(String repositoryId,
            RepositoryObject objectData, String streamId) throws SQLException {
        // Like the other read methods, this resolves or lazily creates the service first, so an
        // unknown id fails with RepositoryNotFoundException logged under this method's own event.
        RepositoryService repositoryService = getRepositoryService(repositoryId,
                LogEvents.ERROR.REPOSITORY_MISSING_FOR_STREAM);
        // Only the object's id is passed on with the stream id; the two trailing arguments are
        // null.
        return repositoryService.getContentStream(objectData.getId(), streamId, null, null);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryObject getObjectByPath(String repositoryId, String path,
            IncludeRelationships includeRelationships, Boolean includeAllowableActions) {
        RepositoryService repositoryService = getRepositoryService(repositoryId,
                LogEvents.ERROR.REPOSITORY_MISSING_FOR_BY_PATH);

        return repositoryService.getObjectByPath(path, null, includeRelationships, includeAllowableActions);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryObject getObjectByPathVersion(String repositoryId, String path, String version,
            IncludeRelationships includeRelationships, Boolean includeAllowableActions) {
        RepositoryService repositoryService = getRepositoryService(repositoryId,
                LogEvents.ERROR.REPOSITORY_BY_PATH_VERSION);
        // The path and version are passed through unchanged; the third argument is null.
        return repositoryService.getObjectByPathVersion(path, version, null, includeRelationships,
                includeAllowableActions);
    }

    @Override
    public RepositoryCmisServiceInfo createRepositoryInfo(RepositoryDefinition repositoryDefinition, String rootFolderId) {
        // Copies the definition's descriptive and product fields into a new info; only the root
        // folder id comes from the caller.
        RepositoryCmisServiceInfo repositoryCmisServiceInfo = new RepositoryCmisServiceInfo();
        repositoryCmisServiceInfo.setName(repositoryDefinition.getName());
        repositoryCmisServiceInfo.setDescription(repositoryDefinition.getDescription());
        repositoryCmisServiceInfo.setRootFolder(rootFolderId);
        repositoryCmisServiceInfo.setCmisVersionSupported(repositoryDefinition.getCmisVersionSupported());
        repositoryCmisServiceInfo.setId(repositoryDefinition.getRepositoryId());
        repositoryCmisServiceInfo.setProductName(repositoryDefinition.getProductName());
        repositoryCmisServiceInfo.setProductVersion(repositoryDefinition.getProductVersion());
        repositoryCmisServiceInfo.setVendorName(repositoryDefinition.getVendorName());
        return repositoryCmisServiceInfo;
    }

    /**
     * Must be set before init, which takes the schema locations and the unmarshaller from it.
     */
    public void setRepositoryBootstrap(RepositoryBootstrap repositoryBootstrap) {
        this.repositoryBootstrap = repositoryBootstrap;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    /**
     * Returns the repository service for the given id, creating it when the repository is defined.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public synchronized RepositoryService getRepositoryService(String repositoryId, ErrorLogEvent errorLogEvent) {
        // A cached service is returned as is. On a miss, the id must have a stored definition; a
        // new service is then created, given the definition's id and cached, so the next call for
        // that id returns the same instance. Being synchronized, two threads missing on one id
        // cannot create two services.
        T repositoryService = repositoryServiceMap.get(repositoryId);
        if (repositoryService == null) {
            RepositoryDefinition repositoryDefinition = baseRepositoryService.getRepositoryDefinition(repositoryId);
            handleNotFound(repositoryId, errorLogEvent, repositoryDefinition);
            repositoryService = context.getAutowireCapableBeanFactory().createBean(getRepositoryClass());
            repositoryService.setRepositoryId(repositoryDefinition.getRepositoryId());
            repositoryServiceMap.put(repositoryDefinition.getRepositoryId(), repositoryService);
        }
        return repositoryService;
    }

    private void handleNotFound(String repositoryId, ErrorLogEvent errorLogEvent,
            RepositoryDefinition repositoryDefinition) {
        // A missing definition clears any cached entry for the id, logs the caller's error event
        // and throws, so callers never receive null.
        if (repositoryDefinition == null) {
            repositoryServiceMap.remove(repositoryId);
            LOGGER.error(errorLogEvent, repositoryId);
            throw new RepositoryNotFoundException(repositoryId);
        }
    }

    @Override
    public synchronized void removeRepositoryService(String repositoryId) {
        // Only the cache entry is removed. If the definition still exists, the next
        // getRepositoryService call creates a new service for it.
        repositoryServiceMap.remove(repositoryId);

    }

    /**
     * Package-private hook that replaces the definition-reading service without running init.
     */
    void setBaseRepository(RepositoryService repositoryService) {
        this.baseRepositoryService = repositoryService;
    }
}
