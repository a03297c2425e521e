/*
 * Renders the "advancedNav" dynamic content as a Mustache list of navigation links. The
 * navStartResolver parameter (default "fixed") selects a resolver from the registry, which returns
 * the root link uuid. The root is loaded with enough descendant levels, navLevel generations are
 * stripped from the top, and each remaining link is wrapped with the context path and the current
 * link's uuid. The list goes into the template map under the lowercased objectType plus "s", and
 * the content is marked static only if every wrapped link is static. Load depth and stripping both
 * use getNavLevel, so they stay consistent.
 */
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
import com.galdalor.portal.foundation.presentation.renderer.gmodel.mustache.AdvancedNavigationLink;
import com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.AbstractGModelRenderer;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Advanced Navigation
 *
 */
@Service
public class AdvancedNavRenderer extends AbstractGModelRenderer {

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AdvancedNavRenderer.class);

	/**
	 * The single key "advancedNav", returned by getKeys; wrapped unmodifiable so the shared set
	 * cannot be altered.
	 */
	private static final Set<String> KEYS;

	private final NavStartResolverRegistry navStartResolverRegistry;

	private final LinkBusinessService linkBusinessService;
	
	static {
		Set<String> tmpKeys = new HashSet<String>(1);
		tmpKeys.add("advancedNav");
		KEYS = Collections.unmodifiableSet(tmpKeys);
	}
	
	@Autowired
	public AdvancedNavRenderer(@Qualifier("foundationCacheProvider") FoundationCacheProvider foundationCacheProvider,
			@Qualifier("rootResourceReader") ResourceReader resourceReader,
			LinkBusinessService linkBusinessService,
			NavStartResolverRegistry navResolver) {
		super(foundationCacheProvider, resourceReader);
		this.navStartResolverRegistry = navResolver;
		this.linkBusinessService = linkBusinessService;
	}
	
	@Override
	public void render(DynamicContent dynamicContent, Item item, Writer writer) throws IOException {
	    
	    NavigationDisplayParams params = new NavigationDisplayParams(dynamicContent, item);
		String objectType = VariableResolver.resolveVariables(dynamicContent.getAttribute("objectType"), item);

		String root = getNavigationRoot(params);
		List<AdvancedNavigationLink> itemsToBeRendered =
				getLinksToShow(
						root,
						ContextUtils.getCurrentRequest().getContextPath(),
						params);

		// An empty link list counts as static, because the loop finds nothing non-static.
		dynamicContent.setStatic(isAdvancedNavLinkModelStatic(itemsToBeRendered));

		Map<String, List> map = new HashMap<String, List>();
		// For example, objectType "Link" puts the list under the key "links".
		map.put(objectType.toLowerCase() + "s", itemsToBeRendered);

		String templateUrl = getTemplateUrl(dynamicContent, item);

		Template modelTemplate = getMustacheTemplate(templateUrl);

		modelTemplate.execute(map, writer);
	}

	private String getNavigationRoot(NavigationDisplayParams params) {
	    String type = params.getString("navStartResolver", "fixed");
	    return navStartResolverRegistry.getRegisteredElement(type).getDisplayRootUuid(params);
    }
	/**
	 * Get the Links to show
	 * 
	 * @param rootUuid the root link uuid
	 * @param contextPath the context path of the application 
	 * @param params the dynamic content parameters
	 * 
	 * @return list of {@link AdvancedNavigationLink}
	 */
	protected List<AdvancedNavigationLink> getLinksToShow(String rootUuid, String contextPath, NavigationDisplayParams params) {

		List<Link> rootList = new ArrayList<Link>();

		// A null rootUuid or a root that cannot be found both give an empty list; the missing item
		// is only logged, so the template still renders.
		try {
			if(rootUuid != null) {
				// The loaded depth must include the levels that stripTopLevels later removes, or
				// the shown links would come back without their children.
				int renderDepth = calcRenderDepth(params);
				Link root = linkBusinessService.getItemByUuid(rootUuid, true, renderDepth);

				rootList.add(root);
			}
		} catch (ItemNotFoundException e) {
			LOGGER.warn(LogEvents.WARN.NAV_TYPE_NOT_FOUND, rootUuid);
		}
		return stripTopLevels(rootList, contextPath, params);
	}

    /**
     * Adds the stripped levels to the requested depth. For example, depth 2 and navLevel 1 give 3.
     * Any negative depth becomes -1, meaning unlimited. The only way to reach 0 is depth 0 with
     * navLevel 0, and that case is raised to 1 so the root itself is still loaded.
     */
    private int calcRenderDepth(NavigationDisplayParams params) {
        int depth = params.getInt("depth", 1);
        int navLevel = getNavLevel(params);
        int renderDepth;
        if(depth < 0) {
        	renderDepth = -1;  //Magic no for unlimited levels to render
        } else {
        	renderDepth = depth + navLevel;
        }
        if(renderDepth == 0) {
        	renderDepth = 1; 	//Just in case!
        }
        return renderDepth;
    }
    /**
     * An explicit navLevel parameter wins and is parsed, falling back to 0 on a bad number.
     * Without it, showParent true gives 0, which keeps the root, and false gives 1, which starts
     * at the root's children.
     */
    private int getNavLevel(NavigationDisplayParams params) {
        boolean showParent = params.getBoolean("showParent");
        Integer navLevel = params.getDeprecatedInt("navLevel", "showParent", 0);
        if(navLevel == null) {
        	//Not intended to be a deprecated case, we still support it
            if(showParent) {
                navLevel = 0;
            } else {
                navLevel = 1;
            }
        }
        return navLevel;
    }
    /**
	 * Build a list of AdvancedNavigationLinks. 
	 * Take into account the navLevel and showParent parameters
	 *
	 * @param itemsToBeRendered the root links
	 * @param contextPath the context path of the application
	 * @param params the dynamic content parameters
	 * @return list of {@link AdvancedNavigationLink}
	 */
	private List<AdvancedNavigationLink> stripTopLevels(
			List<Link> itemsToBeRendered, String contextPath, NavigationDisplayParams params) {
		
		List<AdvancedNavigationLink> resultModel
			= new ArrayList<AdvancedNavigationLink>();
		boolean useGeneratedUrl = params.getBoolean("useGeneratedUrl");
		int navLevel = getNavLevel(params);

		if(itemsToBeRendered != null && !itemsToBeRendered.isEmpty()) {
			List<Link> linksToRender = itemsToBeRendered;
			
			// Each pass replaces the list with all children of the current list, in order, so
			// navLevel 2 yields the root's grandchildren. A level with no children leaves an empty
			// list.
			for(int i = 0; i < navLevel; i++ ) {
				linksToRender = getChildren(linksToRender);
			}

			for(Link link : linksToRender) {
				resultModel.add(
						new AdvancedNavigationLink(
								link,
								contextPath,
								useGeneratedUrl,
								getCurrentLinkUuid()));
			}
		}
		return resultModel;
	}

	private String getCurrentLinkUuid() {
		Link currentLink = ThreadLocalRequestContext.getContext().getCurrentLink();
		String currentLinkUuid;
		if(currentLink == null) {
			currentLinkUuid = null;
		} else {
			currentLinkUuid = currentLink.getUuid();
		}
		return currentLinkUuid;
	}

	private List<Link> getChildren(List<Link> links) {
		List<Link> result = new ArrayList<Link>();
		for(Link link : links) {
			for(Item childLink : link.getChildren()) {
				// Children are cast to Link, since Item.getChildren returns the general Item type.
				result.add((Link)childLink);
			}
		}
		return result;
	}

	private boolean isAdvancedNavLinkModelStatic(List<AdvancedNavigationLink> items) {
		boolean isStatic = true;
		for(AdvancedNavigationLink item : items) {
			// Stops at the first non-static link, because one is enough to make the whole model
			// non-static.
			if(!item.getItemCacheMetaData().isStatic()) {
				isStatic = false;
				break;
			}
		}
		return isStatic;
	}

	@Override
	public Set<String> getKeys() {
		return KEYS;
	}

}
