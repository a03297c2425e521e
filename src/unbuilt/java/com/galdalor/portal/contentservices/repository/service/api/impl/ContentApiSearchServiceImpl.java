/*
 * Runs a text search over repository objects stored in the database and turns the hits into
 * Content API documents with their renditions. The restricted search narrows the requested
 * repositories to public ones, runs the unrestricted search and drops any result outside a public
 * repository. The unrestricted search builds one Hibernate Criteria query on latest-version
 * objects whose searchable properties contain the term, narrowed by repository, path prefixes,
 * excluded prefixes and property filters, then loads renditions for all hits in one batch call.
 * Both results are cached in the searchContent cache.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import com.galdalor.portal.contentservices.configuration.SearchConfiguration;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;
import com.galdalor.portal.contentservices.content.domain.SearchRequest;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDataImpl;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiDocumentService;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiSearchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.transaction.annotation.Transactional;

public class ContentApiSearchServiceImpl implements ContentApiSearchService {
    private static final Logger LOG = LoggerFactory.getLogger(ContentApiSearchServiceImpl.class);

    private final ObjectDataDao objectDataDao;
    private final ContentApiDocumentService contentApiDocumentService;
    private final SearchConfiguration searchConfiguration;
    private final RepositoryFactory repositoryFactory;

    public ContentApiSearchServiceImpl(
        ContentApiDocumentService contentApiDocumentService,
        ObjectDataDao objectDataDao,
        SearchConfiguration searchConfiguration,
        RepositoryFactory repositoryFactory
    ) {
        this.contentApiDocumentService = contentApiDocumentService;
        this.objectDataDao = objectDataDao;
        this.searchConfiguration = searchConfiguration;
        this.repositoryFactory = repositoryFactory;
    }

    @Override
    @Transactional(readOnly = true)
    @Cacheable(value = "searchContent", key = "#searchRequest.key")
    public Collection<Document> search(SearchRequest searchRequest) {
        LOG.debug("received search request {}", searchRequest);

        // Requesting ["a","b"] where only "a" is public queries just "a"; requesting only private
        // repositories returns an empty set at once. An empty request list is not narrowed here:
        // the query then spans all repositories, and public ones are kept by the result filter
        // below.
        final Collection<String> originalRepositoriesRequested = searchRequest.repositories();
        final Set<String> repositoriesToQuery = originalRepositoriesRequested.stream()
            .filter(repositoryFactory::checkIsPublicRepository)
            .collect(Collectors.toSet());
        if (!originalRepositoriesRequested.isEmpty() && repositoriesToQuery.isEmpty()) {
            return Collections.emptySet();
        }

        final Collection<Document> documents = searchUnrestricted(
            searchRequest.repositories(repositoriesToQuery)
        );
        // This second filter matters when no repositories were named, since the query then returns
        // objects from every repository. Collecting to a set drops the order of the unrestricted
        // result.
        return documents.stream()
            .filter(document -> repositoryFactory.checkIsPublicRepository(document.repositoryId()))
            .collect(Collectors.toSet());
    }

    /**
     * Both methods share one cache, but this method's keys carry a prefix, so a result cached by
     * one method is never served to the other.
     */
    @Override
    @Transactional(readOnly = true)
    @Cacheable(value = "searchContent", key = "'unrestricted:' + #searchRequest.key")
    public Collection<Document> searchUnrestricted(SearchRequest searchRequest) {
        LOG.debug("received search request {}", searchRequest);
        final String searchTerm = searchRequest.searchTerm();
        // The subquery selects ids of objects having at least one property, named in the
        // searchable list, whose value contains the term ignoring case; "news" matches "Latest
        // NEWS".
        final DetachedCriteria searchTermCriteria = DetachedCriteria.forClass(PropertyDataImpl.class, "p")
            .add(Restrictions.in("p.queryName", searchableProperties()))
            .add(Restrictions.ilike("p.value", searchTerm, MatchMode.ANYWHERE))
            .setProjection(Projections.property("p.objectData.id"));

        // isLatestVersion is compared with the string "true", and at most the configured page
        // limit of objects is returned.
        final Criteria search = objectDataDao.criteria()
            .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
            .setMaxResults(searchConfiguration.getPageLimit())
            .add(Restrictions.eq("isLatestVersion", "true"))
            .add(Subqueries.propertiesIn(new String[]{"id"}, searchTermCriteria));
        final Collection<String> repositories = searchRequest.repositories();
        if (!repositories.isEmpty()) {
            search.add(Restrictions.in("repositoryId", repositories));
        }
        final Collection<String> paths = searchRequest.paths();
        if (!paths.isEmpty()) {
            // The paths are combined with OR, so an object may lie under any of the prefixes.
            final Disjunction pathCondition = Restrictions.disjunction();
            paths.forEach(p -> pathCondition.add(Restrictions.ilike("path", p, MatchMode.START)));
            search.add(pathCondition);
        }
        final Collection<String> excludedPaths = searchRequest.excludedPaths();
        if (!excludedPaths.isEmpty()) {
            // Each excluded prefix adds its own negated condition, so an object is dropped when
            // its path starts with any of them, ignoring case.
            excludedPaths.forEach(p ->
                search.add(Restrictions.not(Restrictions.ilike("path", p, MatchMode.START))));
        }
        final Map<String, String> properties = searchRequest.properties();
        if (!properties.isEmpty()) {
            // Every entry adds a separate subquery, so all entries must match: {"cmis:name":
            // "rep", "status": ""} keeps objects whose name starts with "rep" and whose status
            // value is null.
            for (Map.Entry<String, String> property : properties.entrySet()) {
                final DetachedCriteria propertyFilter = DetachedCriteria
                    .forClass(PropertyDataImpl.class, "pd")
                    .add(Restrictions.eq("pd.queryName", property.getKey()))
                    .add(StringUtils.isBlank(property.getValue()) ?
                            // a blank value matches properties without a value
                            Restrictions.isNull("pd.value") :
                            Restrictions.ilike("pd.value", property.getValue(), MatchMode.START))
                    .setProjection(Projections.property("pd.objectData.id"));
                search.add(Subqueries.propertiesIn(new String[]{"id"}, propertyFilter));
            }
        }
        @SuppressWarnings("unchecked")
        final List<RepositoryObject> list = search.list();
        // Renditions for all hits are fetched in one call keyed by object id; a document with no
        // entry gets the null from the map lookup.
        Set<String> collectedIds = list.stream().map(ObjectData::getId).collect(Collectors.toSet());
        final Map<String, Collection<RenditionData>> renditions = contentApiDocumentService.loadRenditions(collectedIds);
        // Every hit is built with its properties loaded and no other defaults.
        final QueryRequest queryRequest = QueryRequest.noDefaults().loadProperties(true);
        final List<Document> searchResult = new ArrayList<>();
        list.forEach(o -> {
            Document buildDocument = contentApiDocumentService.buildDocument(queryRequest, o);
            searchResult.add(buildDocument.withRenditions(renditions.get(buildDocument.id())));
        });
        return searchResult;
    }

    /**
     * The setting is a comma-separated list, so "cmis:name,cmis:description" yields two names; a
     * blank setting throws before any query runs.
     */
    private List<String> searchableProperties() {
        final String property = searchConfiguration.getSearchableProperties();
        if (StringUtils.isBlank(property)) {
            throw new IllegalArgumentException(
                "Property search.searchableProperties is required for Search");
        }
        return Arrays.asList(property.split(","));
    }
}
