/*
 * Answers "where is this used" and filter queries for a portal manager by querying a Solr index
 * through a SearchClient, and reads repository metadata through a DAO. Link lookups collect the
 * IDs of links, aliases and redirects that share a page. Content lookups walk the REFERENCES graph
 * depth-first and turn numeric references, which are page IDs, into the links pointing at those
 * pages. Most public methods first check isConfigured and fall back to an empty list or empty
 * Suggestions when Solr is not configured or a SolrServerException has been logged.
 * getSolrServerStatus reports configuration, running and indexing state.
 */
package com.galdalor.portal.manager.solr.service.impl;

import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.CONTENT_PATH;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.CONTEXT_NAME;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.EMPTY;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.ID;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.ITEM_TYPE;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.MODIFIED_BY;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.NAME;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.PAGE;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.PAGE_ID;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.PUBLISH_STATE;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.REFERENCES;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.REPOSITORY;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.TITLE;
import static com.galdalor.portal.commons.search.model.SolrItemType.ALIAS;
import static com.galdalor.portal.commons.search.model.SolrItemType.CONTENT;
import static com.galdalor.portal.commons.search.model.SolrItemType.LINK;
import static com.galdalor.portal.commons.search.model.SolrItemType.REDIRECT;
import static com.galdalor.portal.commons.search.model.SolrItemType.TARGETING_LINK;
import static com.galdalor.portal.commons.search.model.SolrServerStatus.INDEXING;
import static com.galdalor.portal.commons.search.model.SolrServerStatus.NOT_CONFIGURED;
import static com.galdalor.portal.commons.search.model.SolrServerStatus.NOT_RUNNING;
import static com.galdalor.portal.commons.search.model.SolrServerStatus.OK;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.search.client.SearchClient;
import com.galdalor.portal.commons.search.client.impl.HttpSolrSearchClient;
import com.galdalor.portal.commons.search.logging.ErrorLogEvents;
import com.galdalor.portal.commons.search.model.NegativeSolrFilter;
import com.galdalor.portal.commons.search.model.SolrEntity;
import com.galdalor.portal.commons.search.model.SolrEntityPropertyName;
import com.galdalor.portal.commons.search.model.SolrFilter;
import com.galdalor.portal.commons.search.model.SolrItemType;
import com.galdalor.portal.commons.search.model.SolrPropertyValue;
import com.galdalor.portal.commons.search.model.SolrQueryPart;
import com.galdalor.portal.commons.search.model.SolrServerStatus;
import com.galdalor.portal.commons.search.model.Suggestions;
import com.galdalor.portal.commons.search.util.SuggestionsTransformer;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.PublishState;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.manager.solr.dao.SolrSearchDao;
import com.galdalor.portal.manager.solr.model.ContentReferenceCount;
import com.galdalor.portal.manager.solr.service.SolrSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for search using a Solr index. See also {@link HttpSolrSearchClient}.
 */
@Service("solrSearchService")
public class SolrSearchServiceImpl implements SolrSearchService {

  private static final StrictLogger LOG = LoggerFactory.PM.logger(SolrSearchServiceImpl.class);

  /**
   * Path prefix read from configuration. Content whose content path starts with it is left out of
   * reference counts and reference path lists.
   */
  private final String generatedContentDir;

  @Autowired
  @Qualifier("solrSearchDao")
  private SolrSearchDao solrSearchDao;
  /**
   * Not injected: the constructor builds it from the configured slave URL, and every query method
   * in this class shares it.
   */
  private SearchClient solrClient;

  @Autowired
  public SolrSearchServiceImpl(ApplicationConfiguration pApplicationContConfiguration) {
    // Both settings are read only here, once, when the bean is built, so a later change to the
    // configuration is not seen by this instance.
    generatedContentDir = pApplicationContConfiguration.getString("backbase.generatedContent.dir");
    solrClient = new HttpSolrSearchClient(pApplicationContConfiguration.getString("manager.solr.slave.url"));
  }

  @Override
  public List<String> findReferencesForLinkByUUID(final String linkUUID) {
    try {
      // When Solr is not configured the method skips all lookups and falls through to the empty
      // list at the end.
      if (solrClient.isConfigured()) {
        // Only item type, page and references are requested, so only those fields of the returned
        // entity are relied on below.
        SolrEntity entity = solrClient.findById(linkUUID,
            new SolrEntityPropertyName[]{ITEM_TYPE, PAGE, REFERENCES});
        if (entity != null) {
          // A set, so an ID reached by several routes (the same page alias found twice, for
          // example) is reported once.
          Set<String> list = new HashSet<String>();
          switch (entity.getSolrItemType()) {
            case LINK:
            case TARGETING_LINK:
              // For a link, every alias and redirect that points at the same page also counts as a
              // reference to it.
              List<SolrEntity> aliasesAndRedirects = solrClient.filter(
                  new SolrFilter[]{
                      new SolrFilter(PAGE, entity.getPage()),
                      new SolrFilter(ITEM_TYPE,
                          new SolrPropertyValue("OR", new String[]{ALIAS.getName(), REDIRECT.getName()}))},
                  new SolrEntityPropertyName[]{ID});
              for (SolrEntity linkEntity : aliasesAndRedirects) {
                list.add(linkEntity.getId());
              }
              // Each link that this link references is resolved to its page, and that page's
              // aliases and redirects are added too.
              for (String referencedLink : entity.getUniqueLinks()) {
                SolrEntity referencedLinkEntity = solrClient.findById(referencedLink,
                    new SolrEntityPropertyName[]{PAGE});
                // A referenced ID that is no longer in the index is skipped rather than failing
                // the whole lookup.
                if (referencedLinkEntity != null) {
                  List<SolrEntity> referencedLinkAliasesAndRedirects = solrClient.filter(
                      new SolrFilter[]{
                          new SolrFilter(PAGE, referencedLinkEntity.getPage()),
                          new SolrFilter(ITEM_TYPE,
                              new SolrPropertyValue("OR", new String[]{ALIAS.getName(), REDIRECT.getName()}))},
                      new SolrEntityPropertyName[]{ID});
                  for (SolrEntity linkEntity : referencedLinkAliasesAndRedirects) {
                    list.add(linkEntity.getId());
                  }
                }
              }
              list.addAll(entity.getUniqueLinks());
              break;
            case ALIAS:
              // An alias is reported through the plain links on its page: each such link is added
              // together with everything that link references, found by recursing into this
              // method.
              List<SolrEntity> links = solrClient.filter(
                  new SolrFilter[]{
                      new SolrFilter(PAGE, entity.getPage()),
                      new SolrFilter(ITEM_TYPE, LINK.getName())},
                  new SolrEntityPropertyName[]{ID});

              for (SolrEntity link : links) {
                list.add(link.getId());
                // The recursive call for a link collects the aliases of its page, and these
                // include this alias itself.
                list.addAll(findReferencesForLinkByUUID(link.getId()));
              }
              list.remove(linkUUID);
              break;
            default:
              // Redirects, content and any other type report only the links stored in their own
              // references.
              list.addAll(entity.getUniqueLinks());
              break;
          }
          // Iteration order of the set, and so of the returned list, is not defined.
          return new ArrayList<String>(list);
        }
      }
    } catch (SolrServerException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_REFERENCES_FOR_LINK_BY_UUID, e);
    }
    // Reached when Solr is not configured, when the ID is not in the index, or after a logged
    // SolrServerException.
    return new ArrayList<String>();
  }

  @Override
  public List<String> findReferencesForLinks(Set<String> linksUUID) {
    // A list, not a set, so an ID referenced from two input links appears twice.
    List<String> list = new ArrayList<String>();

    for (String linkUUID : linksUUID) {
      list.addAll(findReferencesForLinkByUUID(linkUUID));
    }
    // removeAll drops every occurrence of any input ID. Example: inputs {A, B} where A references
    // B; B is removed, so only links outside the input set remain.
    list.removeAll(linksUUID);
    return list;
  }

  @Override
  public List<String> findReferencesForLinkByTitle(final String linkTitle, final String portalName) {
    try {
      if (solrClient.isConfigured()) {
        List<String> list = new ArrayList<String>();

        // Title search limited to the given portal and to link and alias items; each hit's ID is
        // then expanded.
        List<SolrEntity> entities = solrClient.find(
            new SolrQueryPart[]{new SolrQueryPart(TITLE, linkTitle)},
            new SolrFilter[]{
                new SolrFilter(CONTEXT_NAME, portalName),
                new SolrFilter(ITEM_TYPE, new SolrPropertyValue("OR", new String[]{LINK.getName(), ALIAS.getName()}))},
            new SolrEntityPropertyName[]{ID});
        for (SolrEntity entity : entities) {
          // Results for each matched link are appended without removing duplicates.
          list.addAll(findReferencesForLinkByUUID(entity.getId()));
        }
        return list;
      }
    } catch (SolrServerException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_REFERENCES_FOR_LINK_BY_TITLE, e);
    }
    return new ArrayList<String>();
  }

  /**
   * Counts, per content repository, the content items reachable through references from contentId,
   * skipping page references and generated content. The ItemNotFoundException comes from the DAO
   * lookup of a repository.
   */
  @Transactional(readOnly = true)
  @Override
  public List<ContentReferenceCount> countContentReferences(String contentId) throws ItemNotFoundException {

    List<ContentReferenceCount> referenceCounts = new ArrayList<ContentReferenceCount>();

    try {
      Map<String, List<String>> references = new HashMap<String, List<String>>();
      SolrEntity portalContentEntity = solrClient.findById(contentId, new SolrEntityPropertyName[]{REFERENCES});
      if (portalContentEntity != null) {

        // Fills references with repository ID mapped to the names of the items found, one entry
        // per visit.
        processContentReferenceCount(references, portalContentEntity);
      }
      // One ContentReferenceCount per repository. The count is the number of names collected, so
      // an item reached by two different reference chains is counted twice.
      for (Map.Entry<String, List<String>> entry : references.entrySet()) {
        ContentReferenceCount count = new ContentReferenceCount();
        String repositoryId = entry.getKey();

        // The shared repository key gets a fixed display name and portal marker instead of a DAO
        // lookup.
        if ("contentRepository".equals(repositoryId)) {
          count.setRepositoryName("Shared Content");
          count.setPortal("[BBHOST]");
        } else {
          ContentRepository contentRepository = solrSearchDao.getContentRepository(repositoryId);
          String repositoryTitle = contentRepository.getPropertyValue("title");
          String contextItemName = contentRepository.getContextItemName();
          // A blank title falls back to the context name. Example: context "retail" with no title
          // gives "retail Repository".
          if (StringUtils.isBlank(repositoryTitle)) {
            repositoryTitle = contextItemName + " Repository";
          }
          count.setRepositoryName(repositoryTitle);
          count.setPortal(contextItemName);
        }
        count.setRepositoryId(repositoryId);
        count.setCount(entry.getValue().size());
        referenceCounts.add(count);
      }
    } catch (SolrServerException e) {
      // On a Solr failure the counts built so far are still returned.
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_CONTENT_USES_2, e);
    }
    return referenceCounts;
  }

  private void processContentReferenceCount(Map<String, List<String>> references, SolrEntity portalContentEntity)
      throws SolrServerException {
    // Starts the walk with an empty path; the root ID itself is not added to it.
    processContentReferenceCount(references, portalContentEntity, new HashSet<String>());
  }

  private void processContentReferenceCount(Map<String, List<String>> references, SolrEntity portalContentEntity,
      Set<String> path) throws SolrServerException {
    Set<String> links = portalContentEntity.getUniqueLinks();
    for (String link : links) {
      // Numeric links are pages and are not counted. Links already on the current chain are
      // skipped so that a reference cycle cannot recurse forever.
      if (!isPageLink(link) && !path.contains(link)) {
        // Fetches only what the walk needs: references to follow, content path for the
        // generated-content check, and repository for grouping.
        SolrEntity refContentEntity = solrClient.findById(link, new SolrEntityPropertyName[]{REFERENCES, CONTENT_PATH, REPOSITORY});
        // Exclude generated contents.
        if ((refContentEntity != null) && (refContentEntity.getContentPath() != null) && !refContentEntity.getContentPath().startsWith(generatedContentDir)) {
          // Creates the name list for a repository the first time one of its items is found.
          List<String> refs = references.get(refContentEntity.getRepositoryId());
          if (refs == null) {
            refs = new ArrayList<String>();
            references.put(refContentEntity.getRepositoryId(), refs);
          }
          refs.add(refContentEntity.getName());
          // Added before recursing and removed after, so path holds only the ancestors on the
          // current chain; a shared descendant reached through two siblings is visited and counted
          // once per sibling.
          path.add(link);
          processContentReferenceCount(references, refContentEntity, path);
          path.remove(link);
        }
      }
    }
  }

  @Transactional(readOnly = true)
  @Override
  public List<String> findContentReferences(String contentId, String portalName) {
    // Collects the content paths of items reachable from contentId that live in the repository of
    // the given portal.
    List<String> paths = new ArrayList<String>();
    try {
      SolrEntity portalContentEntity = solrClient.findById(contentId, new SolrEntityPropertyName[]{REFERENCES});
      if (portalContentEntity != null) {
        String repositoryId;
        // The same marker used by countContentReferences selects the shared repository instead of
        // a portal one.
        if ("[BBHOST]".equals(portalName)) {
          repositoryId = "contentRepository";
        } else {
          // If no repository is found for the portal the DAO throws, the exception is logged below
          // and an empty list is returned.
          final ContentRepository portalContentRepository = solrSearchDao.getPortalContentRepository(portalName);
          repositoryId = portalContentRepository.getRepositoryId();
        }
        processContentReference(paths, portalContentEntity, repositoryId);
      }
    } catch (SolrServerException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_CONTENT_USES_2, e);
    } catch (ItemNotFoundException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_CONTENT_USES_2, e);
    }
    return paths;
  }

  /**
   * Depth-first walk that follows only references staying inside repositoryId; an item in another
   * repository ends that branch and its own references are not followed.
   */
  private void processContentReference(List<String> paths, SolrEntity portalContentEntity, String repositoryId)
      throws SolrServerException {
    Set<String> links = portalContentEntity.getUniqueLinks();
    for (String link : links) {
      if (!isPageLink(link)) {
        // Requests an empty property list, unlike the other lookups, and then reads content path
        // and repository ID from the result.
        SolrEntity refContentEntity = solrClient.findById(link, new SolrEntityPropertyName[0]);
        if ((refContentEntity != null) && (refContentEntity.getContentPath() != null) && !refContentEntity.getContentPath().startsWith(generatedContentDir) &&
            repositoryId.equals(refContentEntity.getRepositoryId())) {
          // Parent paths are added before their children's, so the list is in pre-order.
          paths.add(refContentEntity.getContentPath());
          processContentReference(paths, refContentEntity, repositoryId);
        }
      }
    }
  }

  @Override
  public List<String> findContentUsesByUUID(final String contentId, final String portalName) {
    try {
      if (solrClient.isConfigured()) {
        List<String> list = new ArrayList<String>();
        // Results are appended to a list, so an ID reached through several pages may appear more
        // than once.
        findContentReferences(contentId, portalName, list);
        return list;
      }
    } catch (SolrServerException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_CONTENT_USES_2, e);
    }
    return new ArrayList<String>();
  }

  @Override
  public List<String> findContentUsesByUUID(final String contentId) {
    try {
      if (solrClient.isConfigured()) {
        List<String> list = new ArrayList<String>();
        findContentReferences(contentId, list);
        return list;
      }
    } catch (SolrServerException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_CONTENT_USES_2, e);
    }
    return new ArrayList<String>();
  }

  private void findContentReferences(String contentId, String portalName, List<String> list) throws SolrServerException {
    // The starting ID is seeded into the path so a reference cycle leading back to it is not
    // followed.
    Set<String> path = new HashSet<String>();
    path.add(contentId);
    findContentReferences(contentId, portalName, list, path);
  }

  private void findContentReferences(String contentId, String portalName, List<String> list, Set<String> path)
      throws SolrServerException {
    SolrEntity portalContentEntity = solrClient.findById(contentId, new SolrEntityPropertyName[]{REFERENCES});
    if (portalContentEntity != null) {
      Set<String> links = portalContentEntity.getUniqueLinks();
      for (String link : links) {
        // A page reference ends this branch: the links, aliases and targeting links on that page
        // are collected and the page is not walked further.
        if (isPageLink(link)) {
          findReferencedLinks(portalName, list, link);
        } else if (path.add(link)) {
          findContentReferences(link, portalName, list, path);
          path.remove(link);
        }
      }
    }
  }

  private void findContentReferences(String contentId, List<String> list) throws SolrServerException {
    Set<String> path = new HashSet<String>();
    path.add(contentId);
    findContentReferences(contentId, list, path);
  }

  /**
   * Same walk as the portal-scoped version, but it calls the findReferencedLinks overload without
   * a context filter.
   */
  private void findContentReferences(String contentId, List<String> list, Set<String> path) throws SolrServerException {
    SolrEntity portalContentEntity = solrClient.findById(contentId, new SolrEntityPropertyName[]{REFERENCES});
    if (portalContentEntity != null) {

      Set<String> links = portalContentEntity.getUniqueLinks();
      for (String link : links) {
        if (isPageLink(link)) {
          findReferencedLinks(list, link);
        } else if (path.add(link)) {
          findContentReferences(link, list, path);
          path.remove(link);
        }
      }
    }
  }

  /**
   * Finds link, alias and targeting-link items in the given portal whose page ID matches page, and
   * appends their IDs.
   */
  private void findReferencedLinks(String portalName, List<String> list, String page) throws SolrServerException {
    SolrFilter[] filters = new SolrFilter[3];
    filters[0] = new SolrFilter(CONTEXT_NAME, portalName);
    filters[1] = new SolrFilter(ITEM_TYPE, new SolrPropertyValue("OR", new String[]{LINK.getName(), ALIAS.getName(), TARGETING_LINK.getName()}));
    filters[2] = new SolrFilter(PAGE_ID, page);
    List<SolrEntity> elinks = solrClient.filter(filters, new SolrEntityPropertyName[]{ID});
    for (SolrEntity link : elinks) {
      list.add(link.getId());
    }
  }

  /**
   * Like the portal-scoped overload but with no context filter. CONTEXT_NAME is requested, yet
   * only the ID is used.
   */
  private void findReferencedLinks(List<String> list, String page) throws SolrServerException {
    SolrFilter[] filters = new SolrFilter[2];
    filters[0] = new SolrFilter(ITEM_TYPE, new SolrPropertyValue("OR", new String[]{LINK.getName(), ALIAS.getName(), TARGETING_LINK.getName()}));
    filters[1] = new SolrFilter(PAGE_ID, page);
    List<SolrEntity> elinks = solrClient.filter(filters, new SolrEntityPropertyName[]{ID, CONTEXT_NAME});
    for (SolrEntity link : elinks) {
      list.add(link.getId());
    }
  }

  /**
   * A reference is treated as a page when it parses as a long. Example: "1234" and "-5" give true,
   * "a1b2" gives false, and a number too large for a long also gives false.
   */
  private boolean isPageLink(String link) {
    try {
      Long.parseLong(link);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  @Override
  public List<String> findContentUsesByName(final String contentName, final String portalName) {
    try {
      if (solrClient.isConfigured()) {
        List<String> list = new ArrayList<String>();
        // Every item with this name in the portal is matched, and each match's uses are appended
        // in turn.
        List<SolrEntity> solrEntities = solrClient.filter(
            new SolrFilter[]{new SolrFilter(NAME, contentName), new SolrFilter(CONTEXT_NAME, portalName)},
            new SolrEntityPropertyName[]{ID});
        for (SolrEntity solrEntity : solrEntities) {
          // Each call re-checks the configuration and catches its own Solr errors, so a failure
          // for one match leaves the others' results in place.
          list.addAll(findContentUsesByUUID(solrEntity.getId(), portalName));
        }

        return list;
      }
    } catch (SolrServerException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_CONTENT_USES_2, e);
    }
    return new ArrayList<String>();
  }

  @Override
  public List<String> findByPublishState(PublishState publishState, final String portalName) {
    try {
      // A null publish state returns an empty list without querying.
      if (solrClient.isConfigured() && (publishState != null)) {

        Set<String> list = new HashSet<String>();
        List<SolrEntity> entities = solrClient.filter(
            new SolrFilter[]{
                new SolrFilter(CONTEXT_NAME, portalName),
                new SolrFilter(PUBLISH_STATE, publishState.name())},
            new SolrEntityPropertyName[]{ID, ITEM_TYPE});

        for (final SolrEntity entity : entities) {
          // Pages and master pages are reported through the LINK items that point at them; any
          // other item reports its own ID.
          switch (entity.getSolrItemType()) {
            case MASTER_PAGE:
            case PAGE:
              List<SolrEntity> links = solrClient.filter(
                  new SolrFilter[]{
                      new SolrFilter(PAGE, entity.getId()),
                      new SolrFilter(ITEM_TYPE, LINK.getName())},
                  new SolrEntityPropertyName[]{ID});
              for (SolrEntity link : links) {
                list.add(link.getId());
              }
              break;
            default:
              list.add(entity.getId());
              break;
          }
        }
        return new ArrayList<String>(list);
      }
    } catch (SolrServerException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_BY_PUBLISH_STATE, e);
    }
    return new ArrayList<String>();
  }

  @Override
  public List<String> findByModifiedBy(final String username, final String portalName) {
    try {
      // A blank username returns an empty list without querying.
      if (solrClient.isConfigured() && StringUtils.isNotBlank(username)) {
        Set<String> list = new HashSet<String>();
        List<SolrEntity> entities = solrClient.filter(
            new SolrFilter[]{
                new SolrFilter(CONTEXT_NAME, portalName),
                new SolrFilter(MODIFIED_BY, username)},
            new SolrEntityPropertyName[]{ID, ITEM_TYPE});
        for (final SolrEntity entity : entities) {
          // Same page-to-link expansion as in findByPublishState; the set removes duplicate link
          // IDs.
          switch (entity.getSolrItemType()) {
            case MASTER_PAGE:
            case PAGE:
              List<SolrEntity> links = solrClient.filter(
                  new SolrFilter[]{
                      new SolrFilter(PAGE, entity.getId()),
                      new SolrFilter(ITEM_TYPE, LINK.getName())},
                  new SolrEntityPropertyName[]{ID});
              for (SolrEntity link : links) {
                list.add(link.getId());
              }
              break;
            default:
              list.add(entity.getId());
              break;
          }
        }
        return new ArrayList<String>(list);
      }
    } catch (SolrServerException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_BY_MODIFIED_BY, e);
    }

    return new ArrayList<String>();
  }

  @Override
  public Suggestions findSuggestionsForTitleContaining(final String title, final String portalName, Integer limit) {
    try {
      if (solrClient.isConfigured()) {
        // Escaping keeps user input from acting as query syntax, and the surrounding wildcards
        // make it a substring match. Example: "a b" becomes "(*a\ b*)".
        final String titleValue = "(*" + ClientUtils.escapeQueryChars(title) + "*)";

        SolrQueryPart[] queries = new SolrQueryPart[]{new SolrQueryPart(TITLE, titleValue, null, false)};
        SolrFilter[] filters = new SolrFilter[]{
            new SolrFilter(CONTEXT_NAME, portalName),
            new SolrFilter(ITEM_TYPE, new SolrPropertyValue("OR", new String[]{ALIAS.getName(), LINK.getName(), REDIRECT.getName()}))};
        // limit is passed to the client to cap the number of matches; only ID and title are
        // fetched for the suggestions.
        List<SolrEntity> list = solrClient.find(queries, filters, limit, new SolrEntityPropertyName[]{ID, TITLE});

        return new Suggestions(list);
      }
    } catch (SolrServerException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_SUGGESTIONS_FOR_TITLE, e);
    }
    return new Suggestions();
  }

  @Override
  public Suggestions findSuggestionsForField(SolrEntityPropertyName field, String value, final String portalName, SuggestionsTransformer<SolrEntity> transformer) {
    try {
      if (solrClient.isConfigured()) {
        // The value is escaped before being passed to filterUnique, and CONTENT items are excluded
        // by the negative filter.
        final String escapedValue = ClientUtils.escapeQueryChars(value);

        SolrFilter[] filters = new SolrFilter[]{
            new SolrFilter(CONTEXT_NAME, portalName),
            new NegativeSolrFilter(ITEM_TYPE, CONTENT.getName())};
        // Returns the distinct values of field that match; each value becomes a new SolrEntity
        // filled in by the caller's transformer.
        List<String> list = solrClient.filterUnique(filters, field, escapedValue);

        if (!list.isEmpty()) {
          List<SolrEntity> entities = new ArrayList<SolrEntity>();
          for (String val : list) {
            SolrEntity entity = new SolrEntity();
            transformer.transform(entity, val);
            entities.add(entity);
          }
          return new Suggestions(entities);
        }
        return new Suggestions();
      }
    } catch (SolrServerException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_SUGGESTIONS_FOR_FIELD, e);
    }
    return new Suggestions();
  }

  @Override
  public List<String> findContaining(final String text, final String portalName) {
    try {
      if (solrClient.isConfigured() && (text != null)) {
        // Same escaped wildcard pattern as the title suggestions, but applied to the EMPTY
        // property name instead of to a named field.
        final String query = "(*" + ClientUtils.escapeQueryChars(text) + "*)";

        SolrQueryPart[] queries = new SolrQueryPart[]{new SolrQueryPart(EMPTY, query, null, false)};
        SolrFilter[] filters = new SolrFilter[]{
            new SolrFilter(CONTEXT_NAME, portalName)
        };
        List<SolrEntity> entities = solrClient.find(queries, filters, new SolrEntityPropertyName[]{ID, ITEM_TYPE, REFERENCES});

        Set<String> list = new HashSet<String>();
        for (final SolrEntity entity : entities) {
          SolrItemType itemType = entity.getSolrItemType();

          // Master pages contribute only the links in their references. Pages contribute those
          // links plus the IDs of their aliases. Any other item contributes its own ID.
          switch (itemType) {
            case MASTER_PAGE:
              list.addAll(entity.getUniqueLinks());
              break;
            case PAGE:
              list.addAll(entity.getUniqueLinks());
              List<SolrEntity> aliases = solrClient.filter(
                  new SolrFilter[]{
                      new SolrFilter(ITEM_TYPE, ALIAS.getName()),
                      new SolrFilter(PAGE, entity.getId())},
                  new SolrEntityPropertyName[]{ID});
              for (SolrEntity alias : aliases) {
                list.add(alias.getId());
              }
              break;
            default:
              list.add(entity.getId());
              break;
          }
        }
        // The set removes IDs reported through more than one matched item.
        return new ArrayList<String>(list);
      }
    } catch (SolrServerException e) {
      LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_FIND_CONTAINING, e);
    }
    return new ArrayList<String>();
  }

  @Override
  public SolrServerStatus getSolrServerStatus() {
    SolrServerStatus serverStatus;
    // Checks run in order: configured, then running, then indexing. isRunning is only asked when
    // configured, and isIndexing only when running.
    if (solrClient.isConfigured()) {
      if (solrClient.isRunning()) {
        if (solrClient.isIndexing()) {
          serverStatus = INDEXING;
        } else {
          serverStatus = OK;
        }
      } else {
        serverStatus = NOT_RUNNING;
      }
    } else {
      serverStatus = NOT_CONFIGURED;
    }
    return serverStatus;
  }

}
