package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.TemplateBusinessProcess;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.Templates;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.presentation.exceptions.TemplateNotFoundException;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.renderer.ContentTemplateRenderer;
import com.galdalor.portal.foundation.presentation.renderer.closure.ClosureTemplateHelper;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.foundation.security.Rights;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.Marshaller;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.xml.MarshallingView;

/**
 * Controller for template resources.
 * 
 */
@Controller
public class TemplateController extends
        AbstractBaseItemController<Template> {
    /**
     * Logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(TemplateController.class);

    /**
     * Acl service.
     */
    @Autowired
    @Qualifier("FoundationAclService")
    private FoundationAclService foundationAclService;
    
    /**
     * Helper object for Closure templates.
     */
    @Autowired
    private ClosureTemplateHelper closureTemplateHelper;

    /**
     * Content template renderer.
     */
    private final ContentTemplateRenderer contentTemplateRenderer;

    /**
     * {@link TemplateBusinessProcess}.
     */
    private final TemplateBusinessProcess templateBusinessProcess;

    /**
     * Autowired constructor.
     * 
     * @param pTemplateBusinessService
     *            Template business service
     * @param pMarshaller
     *            Spring Marshaller (must be qualified with jaxb2Marshaller)
     * @param pApplicationConfiguration
     *            Application configuration
     * @param pContentTemplateRenderer
     *            Content template renderer
     * @param pTemplateBusinessProcess
     *            {@link TemplateBusinessProcess}
     */
    @Autowired
    public TemplateController(
            @Qualifier("templateBusinessService") final ItemBusinessService<Template> pTemplateBusinessService,
            @Qualifier("jaxb2Marshaller") final Marshaller pMarshaller,
            final ApplicationConfiguration pApplicationConfiguration,
            @Qualifier("cachingContentTemplateRenderer") final ContentTemplateRenderer pContentTemplateRenderer,
            final TemplateBusinessProcess pTemplateBusinessProcess) {

        super(pTemplateBusinessService, pMarshaller, pApplicationConfiguration);

        contentTemplateRenderer = pContentTemplateRenderer;

        templateBusinessProcess = pTemplateBusinessProcess;
    }

    /**
     * Creates a template.
     * 
     * @param pTemplate
     *            Template
     * @return Response entity
     * @throws FoundationException
     *             Foundation exception
     */
    @RequestMapping(value = "/templates", method = RequestMethod.POST)
    public ResponseEntity<Template> createTemplate(@RequestBody final Template pTemplate)
        throws FoundationException {

        try {
            // Templates are stored under the fixed context name "[BBHOST]" rather than a portal,
            // so every template operation here uses that name.
            return super.createItemInternal("[BBHOST]", pTemplate, HttpStatus.CREATED);
        } catch (RuntimeException ex) {
            // The template name for the log comes from the request body, so a null body would fail
            // here inside the catch.
            ControllerExceptionLogger.handle(
                    ex, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_CREATE_TEMPLATE,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_CREATE_TEMPLATE,
                    LogEvents.ERROR.TRANSACTION_EX_CREATE_TEMPLATE,
                    pTemplate.getName(), ex.getMessage());
            throw ex;
        }
    }

    /**
     * Gets templates.
     * 
     * @param pModelMap
     *            Model map
     * @param pSorterDefinitions
     *            Sorter definitions
     * @param pFilterDefinitions
     *            Filter definitions
     * @param pOffset
     *            Offset
     * @param pPageSize
     *            Page size
     * @param pDepth
     *            Depth
     * @return View
     * @throws ItemNotFoundException
     *             Item not found
     */
    @RequestMapping(value = "/templates", method = RequestMethod.GET)
    public View getTemplates(final ModelMap pModelMap,
            @RequestParam(value = "s", required = false) final SorterDefinition[] pSorterDefinitions,
            @RequestParam(value = "f", required = false) final FilterDefinition[] pFilterDefinitions,
            @RequestParam(value = "of", required = false) final Integer pOffset,
            @RequestParam(value = "ps", required = false) final Integer pPageSize,
            @RequestParam(value = "depth", required = false) final Integer pDepth)
        throws ItemNotFoundException {

        Integer offset = getDefault(pOffset, "foundation.templateController.getTemplates.offset.default");

        Integer pageSize = getDefault(pPageSize, "foundation.templateController.getTemplates.pageSize.default");

        // The page size is capped after defaulting, so neither a client value nor the default can
        // exceed the configured maximum.
        pageSize = determineMaxResultSize(pageSize,
                "foundation.templateController.getTemplates.pageSize.maxResultSize");

        // Depth defaults from configuration like offset and page size, but it has no maximum cap.
        Integer depth = getDefault(pDepth, "foundation.templateController.getTemplates.depth.default");

        List<Template> templateList = null;
        try {
            templateList = super.getItemsInternal("[BBHOST]", pSorterDefinitions,
                    pFilterDefinitions, offset, pageSize, depth);
        } catch (RuntimeException ex) {
            ControllerExceptionLogger.handle(
                    ex, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_TEMPLATES,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_TEMPLATES,
                    LogEvents.ERROR.TRANSACTION_EX_GET_TEMPLATES,
                    ex.getMessage());
            throw ex;
        }

        // The list is wrapped so the marshaller gets a single root element under the "templates"
        // key.
        Templates templates = new Templates(templateList);

        pModelMap.addAttribute("templates", templates);

        return createMarshallingView();
    }

    /**
     * Gets a template.
     * 
     * @param pModelMap
     *            Model map
     * @param pItemName
     *            Item name
     * @return View
     * @throws ItemNotFoundException
     *             Item not found
     */
    @RequestMapping(value = "/templates/{templateName}", method = RequestMethod.GET)
    public View getTemplate(final ModelMap pModelMap,
            @PathVariable(value = "templateName") final String pItemName)
        throws ItemNotFoundException {
        Template template;
        try {
            // Runtime failures are logged under get-template events and rethrown. A missing
            // template surfaces as ItemNotFoundException.
            template = super.getItemInternal("[BBHOST]", pItemName);
        } catch (RuntimeException ex) {
            ControllerExceptionLogger.handle(
                    ex, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_TEMPLATE,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_TEMPLATE,
                    LogEvents.ERROR.TRANSACTION_EX_GET_TEMPLATE,
                    pItemName, ex.getMessage());
            throw ex;
        }

        pModelMap.addAttribute("template", template);

        return createMarshallingView();
    }

    /**
     * Updates a template.
     * 
     * @param pItemName
     *            Item name
     * @param pUpdatedItem
     *            Updated item
     * @throws FoundationException
     *             Foundation exception
     */
    @RequestMapping(value = "/templates/{templateName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateTemplate(@PathVariable("templateName") final String pItemName,
            @RequestBody final Template pUpdatedItem)
        throws FoundationException {

        try {
            // The path name picks the stored template. The body carries the new state.
            super.updateItemInternal("[BBHOST]", pItemName, pUpdatedItem);
        } catch (RuntimeException ex) {
            ControllerExceptionLogger.handle(
                    ex, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_UPDATE_TEMPLATE,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_TEMPLATE,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_TEMPLATE,
                    pItemName, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Deletes a template.
     * 
     * @param pTemplateName
     *            Item name
     * @throws FoundationException
     *             Foundation exception
     * @throws ResourceWriteException
     *             Resource write exception
     */
    @RequestMapping(value = "/templates/{templateName}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteTemplate(@PathVariable("templateName") final String pTemplateName)
        throws FoundationException, ResourceWriteException {

        // Deletion goes through the business process rather than the item service, and runtime
        // failures are neither logged nor handled here.
        templateBusinessProcess.deleteTemplate(pTemplateName);
    }

    /**
     * Get the rights for a template.
     *
     * @param model
     *            the model map
     * @param templateName
     *            the name of the template
     *
     * @return a view of the rights for the template
     *
     * @throws ItemNotFoundException
     *             if the template was not found
     */
    @RequestMapping(value = "/templates/{templateName}/rights", method = RequestMethod.GET)
    public View getRightsForTemplate(final ModelMap model,
            @PathVariable("templateName") final String templateName)
        throws ItemNotFoundException {
        List<Right<? extends Sid>> rights;

        try {
            // Rights are looked up in the same "[BBHOST]" context as the other template
            // operations.
            rights = super.getItemBusinessService().getRightsForItem("[BBHOST]", templateName);
        } catch (RuntimeException ex) {
            ControllerExceptionLogger.handle(
                    ex, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_RIGHTS_TEMPLATE,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_RIGHTS_TEMPLATE,
                    LogEvents.ERROR.TRANSACTION_EX_GET_RIGHTS_TEMPLATE,
                    templateName, ex.getMessage());
            throw ex;
        }

        model.put("rights", new Rights(rights));
        // A new view is built straight from the base marshaller instead of calling
        // createMarshallingView, unlike the other read endpoints.
        return new MarshallingView(super.getMarshaller());
    }

    /**
     * Update the rights for a template.
     *
     * @param templateName
     *            the name of the template
     * @param rights
     *            the new rights
     *
     * @throws FoundationException
     *             if any problem occurs
     */
    @RequestMapping(value = "/templates/{templateName}/rights", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRightsForPortal(@PathVariable("templateName") final String templateName,
            @RequestBody final Rights rights)
        throws FoundationException {
        // The ACL cache is cleared on both checked and runtime failures, so cached rights stay in
        // step with the store after a partial update. A successful update does not clear it here.
        try {
            super.getItemBusinessService().updateRightsForItem("[BBHOST]", templateName, rights);
        } catch (FoundationException foundationException) {
            // clear the cache
            foundationAclService.clearCache();
            // The checked exception is rethrown without logging, unlike the runtime branch below.
            throw foundationException;
        } catch (RuntimeException ex) {
            ControllerExceptionLogger.handle(
                    ex, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_UPDATE_RIGHTS_TEMPLATE,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_TEMPLATE,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_RIGHTS_TEMPLATE,
                    templateName, ex.getMessage());
            // clear the cache
            foundationAclService.clearCache();
            // The cache is cleared after logging and before rethrowing, so the original exception
            // still reaches the caller.
            throw ex;
        }
    }

    /**
     * Compile a closure template to JavaScript.
     *
     * @param templateName
     *            the template to compile
     * @param request
     *            the raw servlet request
     * @return the compiled script
     *
     * @throws ItemNotFoundException
     *             if the item was not found
     * @throws IOException
     *             if an I/O problem occurs
     * @throws TemplateNotFoundException 
     *             if <code>templateName</code> does not correspond to an existing template
     * @throws FoundationDataException 
     *             if any problem occurs while retrieving the template resource
     */
    @RequestMapping(value = "/templates/{templateName}/template", method = RequestMethod.GET)
    public ResponseEntity<String> compileClosureToJs(@PathVariable("templateName") final String templateName,
            final HttpServletRequest request)
            throws ItemNotFoundException, IOException, TemplateNotFoundException, FoundationDataException {
        // getDateHeader returns -1 when If-Modified-Since is absent, so the helper must treat -1
        // as no condition.
        long ifModifiedSince = request.getDateHeader(HttpHeaders.IF_MODIFIED_SINCE);
        return closureTemplateHelper.handleGetRequest(templateName, ifModifiedSince);
    }

    /**
     * Check the last modified of a Closure Template which is compiled to JavaScript.
     *
     * @param templateName
     *            the template to compile
     * @param request
     *            the raw servlet request
     * @return the response for the HEAD request
     *
     * @throws ItemNotFoundException
     *             if the item was not found
     * @throws IOException
     *             if an I/O problem occurs
     * @throws TemplateNotFoundException 
     *             if <code>templateName</code> does not correspond to an existing template
     */
    @RequestMapping(value = "templates/{templateName}/template", method = RequestMethod.HEAD)
    public ResponseEntity<String> checkLastModified(@PathVariable("templateName") final String templateName,
            final HttpServletRequest request)
                    throws IOException, ItemNotFoundException, TemplateNotFoundException {
        // The HEAD mapping has no leading slash, unlike the GET one. The helper decides the
        // response from the last-modified check alone.
        long ifModifiedSince = request.getDateHeader(HttpHeaders.IF_MODIFIED_SINCE);
        return closureTemplateHelper.handleHeadRequest(templateName, ifModifiedSince);
    }

    /**
     * Render a content template.
     *
     * @param templateUrl
     *            the URL of the template to be rendered
     * @param contextItemName
     *            the name of the context item
     * @param itemUUID
     *            the UUID of the context item
     * @param params
     *            the parameters
     *
     * @return the string HTML contents of the rendered template
     *
     * @throws Exception
     *             if any problem occurs
     */
    @RequestMapping(
                    value = "/contenttemplates/rendered",
                    method = RequestMethod.GET,
                    produces = "text/html; charset=utf-8")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public String renderExternalTemplate(
            @RequestParam(
                            value = "templateUrl",
                            required = false) final String templateUrl,
            @RequestParam(
                            value = "contextItemName",
                            required = false) final String contextItemName,
            @RequestParam(
                            value = "uuid",
                            required = false) final String itemUUID,
                            @RequestParam final Map<String, String> params)
        throws Exception {
        // At least one of templateUrl or uuid must be present. contextItemName and the other
        // parameters may be null or empty.
        if (templateUrl == null && itemUUID == null) {
            LOGGER.debug("Required parameter missing: one of templateUrl or uuid is"
                    + " required while rendering a content template.");
            throw new FoundationDataException("required parameter missing: "
                    + "one of templateUrl or uuid required");
        }
        // The full parameter map, including templateUrl, contextItemName and uuid, goes to the
        // renderer along with the named values.
        return this.contentTemplateRenderer.render(itemUUID, templateUrl, contextItemName, params);
    }
}
