/*
 * Serves two read-only feature endpoints. Both fetch data through the item business service held
 * by the base class and put the result into the model. Both return the marshalling view built by
 * the base class. The list endpoint fills missing paging and depth parameters from configuration
 * keys. It then passes them, with the sort and filter definitions, to getItemsInternal and wraps
 * the result in Features. The single endpoint looks a feature up by its path name. Any
 * RuntimeException is logged with event codes for that endpoint and then rethrown unchanged.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Feature;
import com.galdalor.portal.foundation.domain.model.Features;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.logging.LogEvents.ERROR;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.View;

/**
 * Controller class responsible for managing features in end points
 */

@Controller
public class FeatureController extends AbstractBaseItemController<Feature> {

    /**
     * Logger for this class.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(FeatureController.class);

    /**
     *
     * @param pFeatureBusinessService feature service
     * @param marshaller XML mapper
     * @param pApplicationConfiguration Application Configuration
     */

    @Autowired
    public FeatureController(@Qualifier("featureBusinessService") ItemBusinessService<Feature> pFeatureBusinessService,
                             @Qualifier("jaxb2Marshaller") Marshaller marshaller, ApplicationConfiguration pApplicationConfiguration) {
        // The base class keeps the service, marshaller and configuration that getItemsInternal,
        // getItemInternal and createMarshallingView below rely on.
        super(pFeatureBusinessService, marshaller, pApplicationConfiguration);
    }

    /**
     * Get filtered and sorted list of features.
     *
     * @param pModelMap   model
     * @param pSorterDefinitions order definition of the list of features
     * @param pFilterDefinitions filter definition of the list of features
     * @param pOffset subpage element number
     * @param pPageSize limit of page size
     * @param pDepth depth
     * @return List of features
     */
    @RequestMapping(value = "/features", method = RequestMethod.GET)
    public View getFeatures(ModelMap pModelMap,
                            @RequestParam(value = "s", required = false) SorterDefinition[] pSorterDefinitions,
                            @RequestParam(value = "f", required = false) FilterDefinition[] pFilterDefinitions,
                            @RequestParam(value = "of", required = false) Integer pOffset,
                            @RequestParam(value = "ps", required = false) Integer pPageSize,
                            @RequestParam(value = "depth", required = false) Integer pDepth) throws ItemNotFoundException {

        // A null offset is replaced by the value configured under this key.
        final Integer offset = getDefault(pOffset,
                "foundation.featureController.getFeatures.offset.default");
        // Page size is resolved in two steps: getDefault fills a null from the first key, then
        // that value and the second key go to determineMaxResultSize, whose result is used.
        final Integer pageSize = determineMaxResultSize(getDefault(pPageSize,
                "foundation.featureController.getFeatures.pageSize.default"),
                "foundation.featureController.getFeatures.pageSize.maxResultSize");
        // Depth gets the same null default and is passed on to getItemsInternal unchanged.
        final Integer depth = getDefault(pDepth,
                "foundation.featureController.getFeatures.depth.default");

        final List<Feature> featureList;
        try {
            // The first argument is a fixed literal, the same one getFeature passes.
            featureList = super.getItemsInternal("[BBHOST]", pSorterDefinitions, pFilterDefinitions, offset, pageSize, depth);
        } catch (RuntimeException e) {
            // Three event codes are passed, one per error kind, with the exception message as the
            // trailing log argument.
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_FEATURES, ERROR.ACL_DATA_ACCESS_EX_GET_FEATURES,
                    ERROR.TRANSACTION_EX_GET_FEATURES, e.getMessage());
            // The rethrow is required: featureList is final and unassigned on this path, so the
            // method would not compile if execution could fall through.
            throw e;
        }

        // The list is wrapped in a single Features object before it goes into the model.
        final Features features = new Features(featureList);

        // The attribute name is the model key the returned view reads.
        pModelMap.addAttribute("features", features);
        return createMarshallingView();
    }

    /**
     * Gets a certain feature.
     *
     * @param pModelMap model
     * @param pFeatureName feature name
     * @return Requested feature
     * @throws ItemNotFoundException thrown if feature does not exist
     */
    @RequestMapping(value = "/features/{featureName}", method = RequestMethod.GET)
    public View getFeature(ModelMap pModelMap,
                           @PathVariable("featureName") String pFeatureName) throws ItemNotFoundException {

        final Feature feature;
        try {
            // Only RuntimeException is caught below, so checked exceptions such as those declared
            // by this method pass through without this logging.
            feature = super.getItemInternal("[BBHOST]", pFeatureName);
        } catch (RuntimeException e) {
            // Unlike the list endpoint, the requested name is logged before the exception message.
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_FEATURE, ERROR.ACL_DATA_ACCESS_EX_GET_FEATURE,
                    ERROR.TRANSACTION_EX_GET_FEATURE, pFeatureName, e.getMessage());
            throw e;
        }
        // The model key here is singular, "feature", while the list endpoint uses "features".
        pModelMap.addAttribute("feature", feature);
        return createMarshallingView();
    }
}
