/*
 * Handles DELETE /caches by recording the current time as the last publication date, along with a
 * list of cache names to exclude, and answers 204 with no body. The exclude list merges names from
 * the request's exclude parameter with names read once from configuration in afterPropertiesSet.
 * Spring calls afterPropertiesSet after the constructor has set the configuration. Exceptions
 * thrown here, such as LastPublicationDateException, reach the @ExceptionHandler methods inherited
 * from AbstractController.
 */
package com.galdalor.portal.contentservices.controller;

import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.contentservices.repository.exception.LastPublicationDateException;
import com.galdalor.portal.contentservices.repository.service.LastPublicationDateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exposes RESTful operations for clearing the second level cache.
 * 
 */
@Controller
public class CacheController extends AbstractController implements InitializingBean {

    private static final String EXCLUDE_LIST_PROPERTY = "contentservices.distributed.cache.cachesToExclude";

    private String[] configurationProvidedExcludeList;

    private LastPublicationDateService lastPublicationDateService;
    
    private final BackbaseConfiguration backbaseConfiguration;

    /**
     * Creates a new <code>CacheController</code>.
     * 
     * @param pLastPublicationDateService
     *            the last publication date service.
     * @param backbaseConfiguration
     *            the configuration providing the caches to exclude.
     */
    @Autowired
    public CacheController(LastPublicationDateService pLastPublicationDateService, BackbaseConfiguration backbaseConfiguration) {
        lastPublicationDateService = pLastPublicationDateService;
        this.backbaseConfiguration = backbaseConfiguration;
    }

    @RequestMapping(value = "/caches", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void clearAll(@RequestParam(value = "exclude", required = false, defaultValue = "") String[] excludeList)
            throws LastPublicationDateException {

        // append configuration provided exclude list and request exclude list
        List<String> excludeListCombined = new ArrayList<>();
        // Request names come first and configured names follow. A name given in both places is
        // kept twice, because nothing removes duplicates.
        if (excludeList != null) {
            excludeListCombined.addAll(Arrays.asList(excludeList));
        }
        // This field is still null if afterPropertiesSet has not run, and then only the request
        // names are passed on.
        if (configurationProvidedExcludeList != null) {
            excludeListCombined.addAll(Arrays.asList(configurationProvidedExcludeList));
        }

        lastPublicationDateService.storeLastPublicationDate(new Date(), excludeListCombined.toArray(new String[0]));
    }

    public void afterPropertiesSet() throws Exception {

        String[] test = backbaseConfiguration.getStringArray(EXCLUDE_LIST_PROPERTY);
        // A missing property becomes an empty array, so an unset property adds no names instead of
        // leaving the field null.
        configurationProvidedExcludeList = test == null ? new String[0] : test;
    }
}
