/*
 * Replaces repository placeholders in content references with real repository ids. A reference
 * such as "cs:@docs:123" names its repository as "@docs". getRepository extracts the name with
 * REPOSITORY_PATTERN and looks it up for the given context item through ContentRepositoryDao;
 * resolveRepository and getRepositoryId both build on that lookup. A reference without a
 * placeholder passes through without a lookup, while a placeholder without a context item name
 * raises ItemNotFoundException. Lookups run in read-only transactions that do not roll back on
 * exceptions.
 */
package com.galdalor.portal.foundation.business.service.resolvers.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.resolvers.RepositoryResolver;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.integration.persistence.api.ContentRepositoryDao;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RepositoryResolverImpl implements RepositoryResolver  {

    private final ContentRepositoryDao repositoryDao;
    private final Pattern REPOSITORY_PATTERN = Pattern.compile(":@(.*):");

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(RepositoryResolverImpl.class);

    @Autowired
    public RepositoryResolverImpl(ContentRepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public String resolveRepository(String contextItemName,String contentReference) throws ItemNotFoundException {

        ContentRepository contentRepository = getRepository(contextItemName, contentReference);

        String resolvedReference;

        // When getRepository returns null, the reference comes back exactly as given.
        if (contentRepository == null) {
            resolvedReference = contentReference;
        } else {
            Matcher matcher = REPOSITORY_PATTERN.matcher(contentReference);
            // Example: "cs:@docs:123" with repository id "repo7" becomes "cs:repo7:123".
            resolvedReference = matcher.replaceFirst(":" + contentRepository.getRepositoryId() + ":");
        }

        return resolvedReference;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ContentRepository getRepository(String contextItemName, String contentReference) throws ItemNotFoundException {
        Matcher matcher = REPOSITORY_PATTERN.matcher(contentReference);
        // The placeholder check comes first, so references without ":@...:" never need a context
        // item name.
        if (!matcher.find()){
            return null;
        }
        if (contextItemName == null) {
            LOGGER.warn(LogEvents.WARN.CONTEXTITEMNAME_NOT_SET_FOR_REFERNCE, contentReference);
            throw new ItemNotFoundException("contextItemName not set for resolving contentReference " + contentReference);
        }

        String repository = matcher.group(1);

        // The lookup is keyed by the context item name plus the placeholder name without its "@".
        return repositoryDao.getByContextItemNameItemName(contextItemName,repository);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ContentRepository getRepositoryById(String contextItemName, String repositoryId) throws ItemNotFoundException {
        // A value starting with "@" yields null without a lookup; any other value is looked up as
        // a repository name within the context item.
        if (repositoryId.startsWith("@")) {
            return null;
        }

        if (contextItemName == null) {
            LOGGER.warn(LogEvents.WARN.CONTEXTITEMNAME_NOT_SET_FOR_REPO_ID, repositoryId);
            throw new ItemNotFoundException("contextItemName not set for resolving contentReference " + repositoryId);
        }

        return repositoryDao.getByContextItemNameItemName(contextItemName,repositoryId);

    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public String getRepositoryId(String contextItemName, String contentReference) throws ItemNotFoundException {
        ContentRepository repository = getRepository(contextItemName, contentReference);
        String repositoryId;
        if (repository == null) {
            // Without a placeholder, the whole reference is returned rather than only a repository
            // id.
            repositoryId = contentReference;
        } else {
            repositoryId = repository.getRepositoryId();
        }

        return repositoryId;
    }
}
