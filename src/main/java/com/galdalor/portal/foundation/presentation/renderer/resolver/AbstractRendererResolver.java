/*
 * Gives resolvers a shared way to read an attribute from a JDOM element and expand variables in it
 * against the item being rendered; subclasses call readRequiredAttribute or readAttribute.
 */
package com.galdalor.portal.foundation.presentation.renderer.resolver;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.presentation.renderer.ElementResolverException;
import com.galdalor.portal.foundation.presentation.renderer.VariableResolver;

import org.jdom.Element;

/**
 * Abstract implementation providing common utilities for attribute parsing
 * 
 */
public abstract class AbstractRendererResolver implements BaseRendererResolver {

	/**
	 * Same as readAttribute with required set, so a missing attribute throws instead of returning.
	 */
	protected String readRequiredAttribute(Element paramElement,
			String attributeName, Item item)
			throws ElementResolverException {
		return readAttribute(paramElement, attributeName, item, true);
	}

	protected String readAttribute(Element element, String attributeName,
			Item item, boolean required) throws ElementResolverException {
		String attributeValue = element.getAttributeValue(attributeName);

		// An absent optional attribute is not rejected here; its null value is passed on to
		// variable resolution.
		if (attributeValue == null && required) {
			// a required attribute is missing
			throw new ElementResolverException(
					"the parameter child element doesn't have the required ["
							+ attributeName + "] attribute; "
							+ "XPath to element in question: []", null);
		}

		// resolve all variables in attribute value
		attributeValue = VariableResolver.resolveVariables(attributeValue, item);

		return attributeValue;
	}
}
