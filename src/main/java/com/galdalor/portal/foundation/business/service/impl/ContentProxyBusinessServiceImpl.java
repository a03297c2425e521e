/*
 * Forwards HTTP content requests to a content DAO behind a CMIS availability switch. When CMIS is
 * available, every method passes straight through. When it is not, POST, PUT and DELETE throw
 * ContentNotDisclosedException, and GET passes only if isGetAllowed accepts the URI. That check
 * decodes the URI, collapses slashes, keeps the part after "/content", strips trailing slashes,
 * rejects empty queries and applies a stricter test to Atom paths. Any exception during the check
 * counts as a refusal.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.exceptions.ContentNotDisclosedException;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ContentProxyBusinessService;
import com.galdalor.portal.foundation.domain.configuration.FoundationCmisAvailabilityConfiguration;
import com.galdalor.portal.foundation.integration.content.ContentDao;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Implementation class of {@link ContentProxyBusinessService} interface.
 * 
 */
@Component("ContentProxyBusinessService")
public class ContentProxyBusinessServiceImpl implements ContentProxyBusinessService {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentProxyBusinessServiceImpl.class);

    /**
     * Each refused method uses this text as the start of its exception message.
     */
    private static final String CONTENT_NOT_DISCLOSED_EXCEPTION =
        "CMIS is not fully disclosed by configuration: foundation.cmis.api.enabled is set to false.";

    private static final String CONTENT_SPLIT = "/content";
    private static final String ATOM = "/atom";

    /**
     * matches() must cover the whole string: "/atom/", then anything, then "/content", then
     * anything; e.g. "/atom/repo/content/doc" matches but "/atom/repo" does not.
     */
    private static final Pattern CONTENT_ATOM_PATH_PATTERN = Pattern.compile("^/atom/.*?/content.*?");
    
    private final ContentDao contentDao;
    private static final String SLASH = "/";
    private static final String CONTENT_SPLIT_SLASH = CONTENT_SPLIT + SLASH;
    private static final String ATOM_SLASH = ATOM + SLASH;
    
    /**
     * Paths treated as empty once leading slashes are stripped and the text is lowercased: "",
     * "/", "atom", "atom/", "content" and "content/".
     */
    private static final List<String> EMPTY_QUERIES = Arrays.asList("", SLASH, ATOM.substring(1),
        ATOM_SLASH.substring(1), CONTENT_SPLIT.substring(1), CONTENT_SPLIT_SLASH.substring(1));

    private final FoundationCmisAvailabilityConfiguration foundationCmisAvailabilityConfiguration;
    
    /**
     * Initializes a new instance of {@link ContentProxyBusinessServiceImpl}.
     *
     * @param pContentDao  Instance of {@link ContentDao}.
     * @param foundationCmisAvailabilityConfiguration  CMIS availability configuration.
     */
    @Autowired
    public ContentProxyBusinessServiceImpl(
            @Qualifier("contentDaoImpl") final ContentDao pContentDao,
            @Qualifier("foundationCmisAvailabilityConfiguration")
            final FoundationCmisAvailabilityConfiguration foundationCmisAvailabilityConfiguration) {

        contentDao = pContentDao;
        this.foundationCmisAvailabilityConfiguration = foundationCmisAvailabilityConfiguration;
    }
    
    /**
     * @see ContentProxyBusinessService#doGet(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public int doGet(final HttpServletRequest request, final HttpServletResponse response)
        throws ContentNotDisclosedException {
        // With CMIS unavailable, GET is the only method that can still reach the DAO, and only for
        // URIs accepted by isGetAllowed.
        if (!foundationCmisAvailabilityConfiguration.isAvailable()) {
            if (isGetAllowed(request)) {
                return contentDao.doGet(request, response);
            }
            throw new ContentNotDisclosedException(CONTENT_NOT_DISCLOSED_EXCEPTION + " / This GET method is not allowed.");
        }
        return contentDao.doGet(request, response);
    }

    protected boolean isGetAllowed(final HttpServletRequest request) {
        String uri = null;
        try {
            uri = request.getRequestURI();
            // A request with no URI is let through.
            if (uri == null) {
                return true;
            }
            // URLDecoder turns "%2F" into a slash and "+" into a space, so the checks below see
            // the decoded path.
            uri = URLDecoder.decode(uri, StandardCharsets.UTF_8.toString()).trim();
            // E.g. "/portal//content///atom" becomes "/portal/content/atom".
            uri = removeDoubleSlashesRecursively(uri);
            // A URI without a "/content" segment is refused.
            uri = getContentPartOfUri(uri);
            if (uri == null) {
                return false;
            }
            // E.g. "/atom/repo/" becomes "/atom/repo", and "/" becomes "".
            while (uri.endsWith(SLASH)) {
                uri = uri.substring(0, uri.length() - 1).trim();
            }
            // E.g. "/portal/content/" reduces to "" and is refused.
            if (isEmptyQuery(uri)) {
                return false;
            }
            // Non-Atom paths such as "/docs/a.png" are allowed with no further checks.
            if (!isAtomRequest(uri)) {
                return true;
            }
            // The query string is passed on its own because getRequestURI does not include it.
            return isAtomGetAllowed(uri, request.getQueryString());
        } catch (final Exception ex) {
            // Decoding failures and runtime errors end here and the request is refused. uri holds
            // whatever stage processing reached, or null.
            LOGGER.warn(LogEvents.WARN.UNABLE_TO_DETERMINE_CONTENT_URI, "Request [" + uri + "]: " + ex.getMessage(), ex);
            
            return false;
        }
    }

    /**
     * Cuts at the first "/content/" and keeps the text from its slash on; e.g.
     * "/portal/content/atom/x" gives "/atom/x". A URI that only ends in "/content" gives "", and
     * one with neither form gives null.
     */
    protected String getContentPartOfUri(final String uri) {
        if (uri != null) {
            int contentIndex = uri.indexOf(CONTENT_SPLIT_SLASH);
            
            final String tUri;
            if (contentIndex > -1) {
                tUri = uri.substring(contentIndex + CONTENT_SPLIT.length());
            } else if (uri.trim().endsWith(CONTENT_SPLIT)) {
                tUri =  "";
            } else {
                tUri =  null;
            }

            return tUri;
        }
        return null;
    }

    protected boolean isAtomRequest(final String uri) {
        // Only "/atom" itself or paths under "/atom/" count; "/atomic" does not.
        return uri != null && (uri.startsWith(ATOM_SLASH) || uri.equals(ATOM));
    }

    protected String removeDoubleSlashesRecursively(final String input) {
        // A single regex replace collapses each run of slashes into one, e.g. "//a///b" to "/a/b".
        return input == null ? null : input.replaceAll("/+", "/").trim();
    }

    private boolean isAtomGetAllowed(final String uri, final String queryString) {
        // An Atom path must itself contain a "/content" segment after "/atom/"; the part after
        // that inner segment is then examined.
        if (!CONTENT_ATOM_PATH_PATTERN.matcher(uri).matches()) {
            return false;
        }
        String tUri = getContentPartOfUri(uri);
        if (tUri == null) {
            return false;
        }
        // An Atom path nested inside the inner content part is refused.
        if (isAtomRequest(tUri)) {
            return false;
        }
        // Leading slashes are removed so the remainder can match the entries of EMPTY_QUERIES,
        // which have none.
        while (tUri.startsWith(SLASH)) {
            tUri = tUri.substring(1);
        }
        // E.g. "/atom/repo/content" leaves ""; it passes with the query "id=1" and is refused with
        // no query.
        return (queryString != null && !queryString.trim().isEmpty()) || !isEmptyQuery(tUri);
    }

    private boolean isEmptyQuery(final String uri) {
        // Lowercasing makes "ATOM" or "Content/" count as empty too.
        return EMPTY_QUERIES.contains(uri.toLowerCase().trim());
    }


    /**
     * @see ContentProxyBusinessService#doPost(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public int doPost(final HttpServletRequest request, final HttpServletResponse response)
        throws ContentNotDisclosedException {
        // With CMIS unavailable, write methods are refused outright and no path check is made.
        if (!foundationCmisAvailabilityConfiguration.isAvailable()) {
            throw new ContentNotDisclosedException(CONTENT_NOT_DISCLOSED_EXCEPTION + " / POST methods not allowed.");
        }
        // The DAO's int result is returned to the caller unchanged; PUT and DELETE below follow
        // the same pattern.
        return contentDao.doPost(request, response);
    }

    /**
     * @see ContentProxyBusinessService#doPut(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public int doPut(final HttpServletRequest request, final HttpServletResponse response)
        throws ContentNotDisclosedException {
        if (!foundationCmisAvailabilityConfiguration.isAvailable()) {
            throw new ContentNotDisclosedException(CONTENT_NOT_DISCLOSED_EXCEPTION + " / PUT methods not allowed.");
        }
        return contentDao.doPut(request, response);
    }

    /**
     * @see ContentProxyBusinessService#doDelete(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public int doDelete(final HttpServletRequest request, final HttpServletResponse response)
        throws ContentNotDisclosedException {
        if (!foundationCmisAvailabilityConfiguration.isAvailable()) {
            throw new ContentNotDisclosedException(CONTENT_NOT_DISCLOSED_EXCEPTION + " / DELETE methods not allowed.");
        }
        return contentDao.doDelete(request, response);
    }
}
