package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This resolver provides a fixed start for breadcrumbs.
 * 
 * It accepts a rootLevel to point to a particular start. 
 * 
 */
@Service
public class FixedBreadcrumbStartResolver extends AbstractBreadcrumbStartResolver {

	private static final Set<String> KEYS;
	static {
		Set<String> tmpKeys = new HashSet<String>(1);
		tmpKeys.add("fixedContextual");
		KEYS = Collections.unmodifiableSet(tmpKeys);
	}

	private final LinkBusinessService linkBusinessService;
	
	@Autowired
	public FixedBreadcrumbStartResolver(LinkBusinessService linkBusinessService) {
		this.linkBusinessService = linkBusinessService;
	}
	
	/**
	 * Return the number of steps from the start link up to the configured root level.
	 * 
	 */
	@Override
	int determineNumberOfSteps(Link startLink, NavigationDisplayParams params) {
		// rootLevel is the depth that the breadcrumb should start at; 0 is the top level.
		int steps = params.getInt("rootLevel", 0);
		int stepsToRoot = 0;
		Link ancestor = startLink;
		while(ancestor != null) {
			try {
				ancestor = linkBusinessService.getUntransformedLink(ancestor.getContextItemName(),
						ancestor.getParentItemName());
				// This counts the parent lookups that succeed, so the top-level link gives 0.
				stepsToRoot++;
			} catch(ItemNotFoundException e) {
				ancestor = null;
			}
		}
		// For example, a link 3 levels down with rootLevel 1 gives 3 - 1 = 2 steps up. If
		// rootLevel is deeper than the link, the result is clamped to 0 steps.
		int stepsUp = stepsToRoot - steps;
		if(stepsUp < 0) {
			stepsUp = 0;
		}
		return stepsUp;
    }

	@Override
	public Set<String> getKeys() {
		return KEYS;
	}

}
