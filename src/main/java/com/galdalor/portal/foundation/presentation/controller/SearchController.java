/*
 * Spring MVC endpoints that query Solr for links and content references, offer suggestions, check
 * whether a link has children or references before deletion, and trigger reindexing or report
 * server status. Most search handlers trim the query and pass it to SmartSearchTypes.getInstance,
 * which keeps the text after any shortcut prefix in per-thread state on the returned constant. The
 * handlers read that text back with getSearchQuery and isUuid in the same request, so the parse
 * must come before those reads. Link searches turn the UUIDs from solrSearchService into a page of
 * Link objects through customLinkBusinessProcess and render them with the inherited marshalling
 * view, while content searches write JSON straight to the response.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.search.model.SolrEntity;
import com.galdalor.portal.commons.search.model.SolrEntityPropertyName;
import com.galdalor.portal.commons.search.model.SolrServerStatus;
import com.galdalor.portal.commons.search.model.Suggestions;
import com.galdalor.portal.commons.search.util.SuggestionsTransformer;
import com.galdalor.portal.foundation.business.process.CustomLinkBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PublishState;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Links;
import com.galdalor.portal.foundation.model.DeleteCheck;
import com.galdalor.portal.foundation.model.SmartSearchTypes;
import com.galdalor.portal.foundation.model.SolrStatus;
import com.galdalor.portal.foundation.util.ContentReferencePathComparator;
import com.galdalor.portal.manager.solr.model.ContentReferenceCount;
import com.galdalor.portal.manager.solr.service.SolrIndexService;
import com.galdalor.portal.manager.solr.service.SolrSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;

@Controller
public class SearchController extends AbstractBaseItemController<Link> {

    /**
     * Loads Link objects for a list of UUIDs with an offset and page size; used by both link
     * searches and the delete check.
     */
    private final CustomLinkBusinessProcess customLinkBusinessProcess;
    @Autowired
    @Qualifier("solrSearchService")
    private SolrSearchService solrSearchService;
    /**
     * Used only for reindexing and for the MASTER status.
     */
    @Autowired
    @Qualifier("solrIndexService")
    private SolrIndexService solrIndexService;

    /**
     * The item service, marshaller and configuration go to the base class, which is where
     * getItemBusinessService, getDefault, determineMaxResultSize and createMarshallingView used
     * below come from.
     */
    @Autowired
    public SearchController(@Qualifier("itemBusinessService") ItemBusinessService<Link> pLinkBusinessService,
            @Qualifier("customLinkBusinessProcess") CustomLinkBusinessProcess pCustomLinkBusinessProcess,
            @Qualifier("searchMarshaller") Marshaller pMarshaller,
            ApplicationConfiguration pApplicationContConfiguration) {
        super(pLinkBusinessService, pMarshaller, pApplicationContConfiguration);
        this.customLinkBusinessProcess = pCustomLinkBusinessProcess;
    }

    /**
     * Searches for Links with the given query e.g. /portals/{portalName}/pagemanagement/search/links.
     *
     * @param pModelMap
     *            the model map
     * @param pPortalName
     *            portal name
     * @param searchString
     *            the search string
     * @param pOffset
     *            offset of the first fetched item
     * @param pResultSize
     *            number of links to fetch
     * @return View with links
     * @throws ItemNotFoundException
     */
    @RequestMapping(value = "/portals/{portalName}/pagemanagement/search/links", method = RequestMethod.GET)
    public View searchLinks(ModelMap pModelMap, @PathVariable("portalName") final String pPortalName,
            @RequestParam(value = "query", required = true) String searchString,
            @RequestParam(value = "of", required = false) Integer pOffset,
            @RequestParam(value = "ps", required = false, defaultValue = "-1") Integer pResultSize) throws ItemNotFoundException {
        // Paging values are passed to the inherited helpers together with these configuration
        // keys; ps arrives as -1 when the parameter is missing.
        String offsetKey = "portalManager.CustomLinkController.searchLinks.offset.default";
        Integer offset = getDefault(pOffset, offsetKey);

        String resultSizeKey = "portalManager.CustomLinkController.searchLinks.MaxResults.default";
        Integer resultSize = determineMaxResultSize(pResultSize, resultSizeKey);

        // Trimming first lets a prefix follow leading spaces: "  ref: Home" becomes "ref: Home",
        // which matches LINK_REFERENCE with the query "Home".
        String searchText = searchString.trim();
        List<String> linksUUID = new ArrayList<String>();
        SmartSearchTypes smartSearchType = SmartSearchTypes.getInstance(searchText);
        // Null means no shortcut matched, so the whole text is searched within this portal.
        if (smartSearchType == null) {
            // simple query (search text only)
            linksUUID.addAll(solrSearchService.findContaining(searchText, pPortalName));
        } else {
            // advanced query (search text and shortcut)
            switch (smartSearchType) {
                case LINK_REFERENCE:
                    // The UUID form is looked up without the portal name, while the title form is
                    // limited to this portal.
                    if (smartSearchType.isUuid()) {
                        linksUUID.addAll(solrSearchService.findReferencesForLinkByUUID(smartSearchType.getSearchQuery()));
                    } else {
                        linksUUID.addAll(solrSearchService.findReferencesForLinkByTitle(
                                smartSearchType.getSearchQuery(), pPortalName));
                    }
                    break;
                case CONTENT_USES:
                    // Unlike link references, both forms here are limited to this portal.
                    if (smartSearchType.isUuid()) {
                        linksUUID.addAll(solrSearchService.findContentUsesByUUID(smartSearchType.getSearchQuery(),
                                pPortalName));
                    } else {
                        linksUUID.addAll(solrSearchService.findContentUsesByName(smartSearchType.getSearchQuery(),
                                pPortalName));
                    }
                    break;
                case PUBLISH_STATE:
                    // When PublishState.getInstance returns null, the UUID list stays empty and no
                    // links are returned.
                    PublishState publishState = PublishState.getInstance(smartSearchType.getSearchQuery());
                    if (publishState != null) {
                        linksUUID.addAll(solrSearchService.findByPublishState(publishState, pPortalName));
                    }
                    break;
                case MODIFIED_BY:
                    linksUUID.addAll(solrSearchService.findByModifiedBy(smartSearchType.getSearchQuery(), pPortalName));
                    break;
                // All four constants are handled above, so this branch is not reached with the
                // current enum.
                default:
                    break;
            }
        }

        List<Link> linkList = new ArrayList<Link>();
        // No business call is made for an empty hit list, but an empty Links is still returned.
        if (!linksUUID.isEmpty()) {
            linkList.addAll(customLinkBusinessProcess.searchLinks(linksUUID, offset, resultSize));
        }

        Links links = new Links(linkList);
        // No total count is computed; -1 is sent in its place.
        links.setTotalSize(-1);
        pModelMap.addAttribute("links", links);

        return createMarshallingView();
    }

    /**
     * Searches for Links using content references e.g. /pagemanagement/search/links. Only the content uses
     * shortcut is supported here.
     *
     * @param pModelMap
     *            the model map
     * @param searchString
     *            the search string
     * @param pOffset
     *            offset of the first fetched item
     * @param pResultSize
     *            number of links to fetch
     * @return View with links
     * @throws ItemNotFoundException
     */
    @RequestMapping(value = "/pagemanagement/search/links", method = RequestMethod.GET)
    public View searchLinks(ModelMap pModelMap,
            @RequestParam(value = "query", required = true) String searchString,
            @RequestParam(value = "of", required = false) Integer pOffset,
            @RequestParam(value = "ps", required = false, defaultValue = "-1") Integer pResultSize) throws ItemNotFoundException {
        // Same paging inputs and keys as the portal-scoped link search.
        String offsetKey = "portalManager.CustomLinkController.searchLinks.offset.default";
        Integer offset = getDefault(pOffset, offsetKey);

        String resultSizeKey = "portalManager.CustomLinkController.searchLinks.MaxResults.default";
        Integer resultSize = determineMaxResultSize(pResultSize, resultSizeKey);

        String searchText = searchString.trim();
        List<String> linksUUID = new ArrayList<String>();
        SmartSearchTypes smartSearchType = SmartSearchTypes.getInstance(searchText);
        // Only CONTENT_USES is honoured here, and both uses: and usesuuid: go to the UUID lookup
        // with no portal name. Plain text or any other shortcut leaves the list empty.
        if (smartSearchType != null && smartSearchType == SmartSearchTypes.CONTENT_USES) {
            // advanced query (search text and shortcut)
            linksUUID = solrSearchService.findContentUsesByUUID(smartSearchType.getSearchQuery());
        }
        List<Link> linkList = new ArrayList<Link>();
        // The list is empty when no content-uses shortcut was given, so no business call is made.
        if (!linksUUID.isEmpty()) {
            linkList.addAll(customLinkBusinessProcess.searchLinks(linksUUID, offset, resultSize));
        }
        Links links = new Links(linkList);
        links.setTotalSize(-1);
        pModelMap.addAttribute("links", links);

        return createMarshallingView();
    }

    /**
     * Search for Content References with the given query e.g. /portals/{portalName}/content/search and writes the
     * sorted, paged paths as JSON.
     *
     * @param response
     *            the response the JSON is written to
     * @param pPortalName
     *            portal name
     * @param searchString
     *            the search string
     * @param pOffset
     *            offset of the first path
     * @param pResultSize
     *            number of paths to return
     * @throws IOException
     */
    @RequestMapping(value = "/portals/{portalName}/content/search", method = RequestMethod.GET)
    public void searchContent(HttpServletResponse response, @PathVariable("portalName") final String pPortalName,
            @RequestParam(value = "query", required = true) String searchString,
            @RequestParam(value = "of", required = false) Integer pOffset,
            @RequestParam(value = "ps", required = false, defaultValue = "-1") Integer pResultSize) throws IOException {

        // Reuses the link-search configuration keys for paging the paths.
        String offsetKey = "portalManager.CustomLinkController.searchLinks.offset.default";
        Integer offset = getDefault(pOffset, offsetKey);

        String resultSizeKey = "portalManager.CustomLinkController.searchLinks.MaxResults.default";
        Integer resultSize = determineMaxResultSize(pResultSize, resultSizeKey);

        String searchText = searchString.trim();
        List<String> paths = new ArrayList<String>();
        SmartSearchTypes smartSearchType = SmartSearchTypes.getInstance(searchText);
        // Only a content-uses shortcut yields paths, searched within this portal; any other input
        // gives an empty JSON array.
        if (smartSearchType != null && smartSearchType == SmartSearchTypes.CONTENT_USES) {
            // advanced query (search text and shortcut)
            paths.addAll(solrSearchService.findContentReferences(smartSearchType.getSearchQuery(), pPortalName));
        }

        // The full list is sorted before slicing, so each page is a slice of one ordering of all
        // paths.
        final Comparator<String> evaluator = new ContentReferencePathComparator();
        Collections.sort(paths, evaluator);
        final int size = paths.size();
        // Offset is clamped to 0..size and the end to size. With 10 paths, offset 8 and size 5
        // give 8..10, which is two paths, while offset 15 gives 10..10, an empty page. subList
        // needs end not below start, which holds when resultSize is zero or more.
        final int start = Math.max(0, Math.min(offset, size));
        final int end = Math.min(size, start + resultSize);
        // subList returns a view backed by paths; it is only read here to build the JSON.
        List<String> pagedPaths = paths.subList(start, end);

        // Output is an array with one object per path, each holding a single path key.
        JSONArray json = new JSONArray();
        for (String path : pagedPaths) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", path);
            json.add(jsonObject);
        }
        // Writes the JSON directly to the response writer, bypassing the marshalling view.
        response.setContentType("application/json");
        IOUtils.write(json.toJSONString(), response.getWriter());
    }

    /**
     * Counts Content References with the given query e.g. /content/search and writes the counts as JSON.
     *
     * @param response
     *            the response the JSON is written to
     * @param searchString
     *            the search string
     * @throws ItemNotFoundException
     * @throws IOException
     */
    @RequestMapping(value = "/content/search", method = RequestMethod.GET)
    public void searchContent(HttpServletResponse response,
            @RequestParam(value = "query", required = true) String searchString) throws ItemNotFoundException,
            IOException {
        // For a content-uses shortcut, counts references for the query with no portal name passed;
        // other input returns an empty JSON array.
        String searchText = searchString.trim();
        List<ContentReferenceCount> contentReferences;
        SmartSearchTypes smartSearchType = SmartSearchTypes.getInstance(searchText);
        if (smartSearchType != null && smartSearchType == SmartSearchTypes.CONTENT_USES) {
            // advanced query (search text and shortcut)
            contentReferences = solrSearchService.countContentReferences(smartSearchType.getSearchQuery());
        } else {
            contentReferences = new ArrayList<ContentReferenceCount>();
        }
        JSONArray json = new JSONArray();
        // Each count becomes one object whose title, portal, uuid and count keys come from the
        // repository name, portal, repository id and count.
        for (ContentReferenceCount count : contentReferences) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", count.getRepositoryName());
            jsonObject.put("portal", count.getPortal());
            jsonObject.put("uuid", count.getRepositoryId());
            jsonObject.put("count", count.getCount());
            json.add(jsonObject);
        }
        response.setContentType("application/json");
        IOUtils.write(json.toJSONString(), response.getWriter());
    }

    /**
     * Return a list of search suggestions for the given query e.g.
     * /portals/{portalName}/pagemanagement/search/suggestions?query=xx.
     *
     * @param pModelMap
     *            the model map
     * @param pPortalName
     *            portal name
     * @param searchString
     *            the search string
     * @param pResultSize
     *            maximum number of suggestions
     * @return View with suggestions
     */
    @RequestMapping(value = "/portals/{portalName}/pagemanagement/search/suggestions", method = RequestMethod.GET)
    public View suggestions(ModelMap pModelMap, @PathVariable("portalName") final String pPortalName,
            @RequestParam(value = "query", required = true) String searchString,
            @RequestParam(value = "ps", required = false, defaultValue = "-1") Integer pResultSize) {
        // Unlike the other search handlers, this one does not trim the query, so leading spaces
        // stop a shortcut from matching and the raw text goes to the title search.
        String resultSizeKey = "portalManager.SearchController.suggestions.MaxResults.default";
        Integer resultSize = determineMaxResultSize(pResultSize, resultSizeKey);
        Suggestions suggestions = null;

        SmartSearchTypes smartSearchType = SmartSearchTypes.getInstance(searchString);
        // Plain text and LINK_REFERENCE both use the title search, the latter with its prefix
        // removed. isUuid is not read here, so the UUID form of a shortcut behaves like its short
        // form.
        if (smartSearchType == null) {
            // simple query (search text only)
            suggestions = solrSearchService.findSuggestionsForTitleContaining(searchString, pPortalName, resultSize);
        } else {
            // advanced query
            if (smartSearchType == SmartSearchTypes.LINK_REFERENCE) {
                // advanced query (search text and shortcut)
                suggestions = solrSearchService.findSuggestionsForTitleContaining(smartSearchType.getSearchQuery(),
                        pPortalName, resultSize);
            } else if (smartSearchType == SmartSearchTypes.PUBLISH_STATE) {
                // Field values are upper-cased with the server's default locale. The id keeps
                // underscores and the title turns them into spaces, so ab_cd gives id AB_CD and
                // title AB CD.
                suggestions = solrSearchService.findSuggestionsForField(SolrEntityPropertyName.PUBLISH_STATE, smartSearchType.getSearchQuery(), pPortalName,
                        new SuggestionsTransformer<SolrEntity>() {

                            @Override
                            public void transform(SolrEntity entity, String val) {
                                String upperCasedVal = val.toUpperCase(Locale.getDefault());
                                entity.setId(upperCasedVal);
                                entity.setTitle(StringUtils.replace(upperCasedVal, "_", " "));
                            }
                        });
            } else if (smartSearchType == SmartSearchTypes.MODIFIED_BY) {
                // User values are shown as they are, as both id and title.
                suggestions = solrSearchService.findSuggestionsForField(SolrEntityPropertyName.MODIFIED_BY,
                        smartSearchType.getSearchQuery(), pPortalName, new SuggestionsTransformer<SolrEntity>() {

                            @Override
                            public void transform(SolrEntity entity, String val) {
                                entity.setId(val);
                                entity.setTitle(val);
                            }
                        });
            } else {
                // CONTENT_USES has no suggestion source here, so an empty Suggestions is returned.
                suggestions = new Suggestions();
            }
        }

        pModelMap.addAttribute("suggestions", suggestions);

        return createMarshallingView();
    }

    /**
     * Delete check for link e.g. /portals/{portalName}/pagemanagement/links/delete/check?uuid=xxxxxxxxxxxxxx.
     *
     * @param pModelMap
     *            the model map
     * @param pPortalName
     * @param linkUUID
     *            UUID of link to delete
     * @return View with check status
     * @throws ItemNotFoundException
     */
    @RequestMapping(value = "/portals/{portalName}/pagemanagement/links/delete/check", method = RequestMethod.GET)
    public View deleteLinkCheck(ModelMap pModelMap, @PathVariable("portalName") final String pPortalName,
            @RequestParam(value = "uuid", required = true) String linkUUID) throws ItemNotFoundException {
        // Starts with both flags false; each flag is set from the lookups below.
        DeleteCheck deleteCheck = new DeleteCheck();
        Link linkFromDB = getItemBusinessService().getItemByUuid(linkUUID, true);
        // The set holds the link itself plus every descendant, so duplicates collapse, and a size
        // above 1 means at least one child.
        Set<String> uuids = new HashSet<String>();
        uuids.add(linkUUID);
        getChildrenUUIDs(linkFromDB, uuids);
        List<Link> linkList = new ArrayList<Link>();
        // References are searched for the link and all its descendants in one call.
        List<String> refsForLink = solrSearchService.findReferencesForLinks(uuids);
        // The references flag depends on what searchLinks returns for the hits, not on the raw
        // Solr hit count.
        if (!refsForLink.isEmpty()) {
            // We only need one referenced item to assume that the link is used.
            linkList.addAll(customLinkBusinessProcess.searchLinks(refsForLink, 0, 1));
        }
        // A link with two children and one grandchild gives a set of four, so has-children is
        // true; a leaf link gives a set of one.
        deleteCheck.setChildren(uuids.size() > 1);
        deleteCheck.setReferences(!linkList.isEmpty());
        pModelMap.addAttribute("deleteCheck", deleteCheck);
        return createMarshallingView();
    }

    /**
     * Depth-first walk that adds each descendant UUID to the set. Every child is cast to Link, so
     * the tree must hold only Link items, and recursion depth follows the tree depth.
     */
    private void getChildrenUUIDs(Link link, Set<String> uuids) {
        for (Item child : link.getChildren()) {
            uuids.add(child.getUuid());
            if (!((Link) child).getChildren().isEmpty()) {
                getChildrenUUIDs((Link) child, uuids);
            }
        }
    }

    /**
     * Triggers SOLR re-indexing for all items of the whole system, regardless if they need it or not.
     */
    @RequestMapping(value = "/portals/solr/reindex", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void solrReindex() {
        // -1 is the same value a missing ps parameter produces, and it is passed with the reindex
        // page-size key. The endpoint answers 204 with no body.
        Integer limit = determineMaxResultSize(-1, "manager.solr.index.reindex.pageSize");
        solrIndexService.reindex(limit);
    }

    /**
     * Triggers SOLR re-indexing for all items of the given portal, regardless if they need it or not.
     *
     * @param pPortalName
     *            portal name
     */
    @RequestMapping(value = "/portals/{portalName}/solr/reindex", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void solrReindex(@PathVariable("portalName") final String pPortalName) {
        // Same page-size lookup as the system-wide reindex, but reindexing is limited to the named
        // portal.
        Integer limit = determineMaxResultSize(-1, "manager.solr.index.reindex.pageSize");
        solrIndexService.reindex(limit, pPortalName);
    }

    /**
     * Returns the status of the SOLR master and slave servers.
     *
     * @return SOLR server status
     */
    @RequestMapping(value = "/portals/solr/status", method = RequestMethod.GET)
    public View solrStatus(ModelMap pModelMap) {

        // Both statuses are fetched on every call: the index service's is labelled MASTER and the
        // search service's SLAVE, each under its own model attribute.
        SolrServerStatus solrMasterServerStatus = solrIndexService.getSolrServerStatus();
        SolrServerStatus solrSlaveServerStatus = solrSearchService.getSolrServerStatus();

        pModelMap.addAttribute("solrMasterServerStatus", new SolrStatus(solrMasterServerStatus, "MASTER"));
        pModelMap.addAttribute("solrSlaveServerStatus", new SolrStatus(solrSlaveServerStatus, "SLAVE"));

        return createMarshallingView();
    }

}
