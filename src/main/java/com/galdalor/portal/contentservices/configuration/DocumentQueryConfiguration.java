/*
 * Binds one flag, allowLoadChildrenRecursive, under contentservices.content.document; being a
 * primitive boolean, it is false when the property is not set.
 */
package com.galdalor.portal.contentservices.configuration;

import com.galdalor.buildingblocks.context.ContextScoped;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ContextScoped
@ConfigurationProperties(prefix = "contentservices.content.document")
public class DocumentQueryConfiguration {
	
	private boolean allowLoadChildrenRecursive;

	public boolean isAllowLoadChildrenRecursive() {
		return allowLoadChildrenRecursive;
	}

	public void setAllowLoadChildrenRecursive(boolean allowLoadChildrenRecursive) {
		this.allowLoadChildrenRecursive = allowLoadChildrenRecursive;
	}

}
