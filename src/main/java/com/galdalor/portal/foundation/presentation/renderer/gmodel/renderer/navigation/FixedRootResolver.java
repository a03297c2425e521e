package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import com.galdalor.portal.foundation.business.service.LinkBusinessService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This resolver provides a fixed root for the navigation.
 * 
 * It accepts a uuid to point to a particular start. 
 * 
 */
@Service
public class FixedRootResolver extends AbstractNavigationStartResolver {

	private static final Set<String> KEYS;
	static {
		Set<String> tmpKeys = new HashSet<String>(1);
		tmpKeys.add("fixed");
		KEYS = Collections.unmodifiableSet(tmpKeys);
	}
	@Autowired
	FixedRootResolver(LinkBusinessService linkBusinessService) {
		super(linkBusinessService);
	}

	/**
	 * Return the uuid configured in the uuid parameter.
	 * 
	 */
	@Override
	public String getDisplayRootUuid(NavigationDisplayParams params) {
		// If uuid is missing, a warning is logged and null is returned, and the renderer then
		// shows an empty navigation.
		return params.getString("uuid");
	}

	@Override
	public Set<String> getKeys() {
		return KEYS;
	}

}
