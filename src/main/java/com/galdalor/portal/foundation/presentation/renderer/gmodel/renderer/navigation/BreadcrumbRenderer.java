package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.parser.model.DynamicContent;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.renderer.VariableResolver;
import com.galdalor.portal.foundation.presentation.renderer.gmodel.mustache.BreadcrumbLink;
import com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.AbstractGModelRenderer;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Basic implementation of the Breadcrumb Navigation
 * 
 * Implementation of the Gmodel Renderer interface. This implementation enables template driven rendering.
 * 
 * With the use of a Mustache template this renderer provides GModel rendering for BreadCrumb navigation.
 * In general the render performs in the following steps:
 * <ul>
 * <li>Determine the link that is currently "active" in the current context (based on selected link)</li>
 * <li>Builds a BreadCrumbLink chain by walking up the link tree
 * <li>Render the chain in the left to right order in which it was made
 * <li>Write all this through a mustache template
 * </ul>
 * 
 * <p/>
 * For usage in other context, see AdvancedNavRenderer
 * 
 */
public class BreadcrumbRenderer extends AbstractGModelRenderer {

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(BreadcrumbRenderer.class);
	
	/**
	 * The registry key for this renderer is "breadcrumbNav".
	 */
	private static final Set<String> KEYS;
	static {
		Set<String> tmpKeys = new HashSet<String>(1);
		tmpKeys.add("breadcrumbNav");
		KEYS = Collections.unmodifiableSet(tmpKeys);
	}
	
	private LinkBusinessService linkBusinessService;
	private BreadcrumbStartResolverRegistry resolverRegistry;
	
	@Autowired
	public BreadcrumbRenderer(@Qualifier("foundationCacheProvider") FoundationCacheProvider foundationCacheProvider,
			@Qualifier("rootResourceReader") ResourceReader resourceReader,
			LinkBusinessService linkBusinessService,
			BreadcrumbStartResolverRegistry startResolverRegistry) {
		super(foundationCacheProvider, resourceReader);
		this.resolverRegistry = startResolverRegistry;
		this.linkBusinessService = linkBusinessService;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void render(DynamicContent dynamicContent, Item item, Writer writer) throws ItemNotFoundException, IOException {
		NavigationDisplayParams params = new NavigationDisplayParams(dynamicContent, item);
		String objectType = VariableResolver.resolveVariables(dynamicContent.getAttribute("objectType"), item);

		Link link = getCurrentLink();	

		// Without a current link in the request context, nothing is written and the static flag is
		// left unchanged.
		if(link != null) { // the current link is taken from the request context
			int steps = determineNumberOfSteps(link, params);
			// The includeCurrentLink flag decides whether the chain ends with the current link
			// itself or with its parent.
			List<BreadcrumbLink> itemsToBeRendered = getBreadcrumbHierarchy(getPortalName(dynamicContent, item), 
					link, steps, ContextUtils.getCurrentRequest().getContextPath(), params.getBoolean("includeCurrentLink"));
			
			dynamicContent.setStatic(isBreadCrumbModelStatic(itemsToBeRendered));

			Map<String, List> map = new HashMap<String, List>();
			map.put(StringUtils.lowerCase(objectType) + "s", itemsToBeRendered);

			String templateUrl = getTemplateUrl(dynamicContent, item);

			Template modelTemplate = getMustacheTemplate(templateUrl);

			modelTemplate.execute(map, writer);
		}

	}

	private Link getCurrentLink() {
		return ThreadLocalRequestContext.getContext().getCurrentLink();
	}

	/**
	 * Build the Breadcrumb hierarchy
	 * 
	 * @param portalName
	 * @param link
	 * @param steps
	 * @param contextPath
	 * @param includeCurrentLink
	 * 
	 * @return the list containing a the leftmost breadcrumbLink object
	 * @see BreadcrumbLink
	 */
	protected List<BreadcrumbLink> getBreadcrumbHierarchy(String portalName, Link link, int steps, String contextPath, boolean includeCurrentLink) {  
		Link element = link;
		BreadcrumbLink breadcrumbLink;
		String currentLinkUuid = getCurrentLinkUuid();
		if(includeCurrentLink) {
			// This is the rightmost crumb of the chain. Each parent added later wraps the previous
			// crumb, so the chain is built from right to left.
			breadcrumbLink = new BreadcrumbLink(element, null, contextPath, false, currentLinkUuid);
		} else {
			breadcrumbLink = null;
		}
		//While we haven't reached the root of the context
		while(steps != 0 && element != null && StringUtils.isNotBlank(element.getParentItemName()) &&
				!portalName.equals(element.getParentItemName())) {

			try {
				Link parentElement = linkBusinessService.getItem(portalName, element.getParentItemName(), false);
				// link to parent element
				breadcrumbLink = new BreadcrumbLink(parentElement, breadcrumbLink, contextPath, false, currentLinkUuid);
				element = parentElement;
				steps--;

			} catch (ItemNotFoundException e) {
				// A missing parent ends the walk but keeps the crumbs collected so far.
				LOGGER.warn(LogEvents.WARN.BREADCRUMB_ITEM_NOT_FOUND, e.getMessage());
				element = null;
			}
		}

		// The list holds only the head of the chain. It is empty if includeCurrentLink is false
		// and no parent was found.
		return breadcrumbLink == null ? Collections.<BreadcrumbLink>emptyList() : Arrays.asList(breadcrumbLink);
	}

	/**
	 * A model is static if all items are static
	 * @param items to render
	 * @return true if all items are static
	 */
	private boolean isBreadCrumbModelStatic(List<BreadcrumbLink> items) {
		boolean isStatic = true;

		for(BreadcrumbLink item : items) {
			if(!item.getItemCacheMetaData().isStatic()) {
				isStatic = false;
				break;
			}
		}

		return isStatic;
	}

	private int determineNumberOfSteps(Link currentLink, NavigationDisplayParams params) {
		// By default the "relativeContextual" resolver is used, and it has to be registered.
		String type = params.getString("navStartResolver", "relativeContextual");
		AbstractBreadcrumbStartResolver resolver = resolverRegistry.getRegisteredElement(type);
	    return resolver.determineNumberOfSteps(currentLink, params);
	}

	@Override
	public Set<String> getKeys() {
		return KEYS;
	}

	private String getCurrentLinkUuid() {
		Link currentLink = ThreadLocalRequestContext.getContext().getCurrentLink();
		String currentLinkUuid = null;
		if(currentLink != null) {
			currentLinkUuid = currentLink.getUuid();
		}
		return currentLinkUuid;
	}

}
