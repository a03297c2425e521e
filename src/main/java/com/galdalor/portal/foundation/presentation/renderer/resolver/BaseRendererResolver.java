package com.galdalor.portal.foundation.presentation.renderer.resolver;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.presentation.renderer.request.BaseRendererRequest;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

/**
 * The BaseRendererResolver serves as the superinterface for classes of this
 * type, which are responsible for creating BaseRendererRequest objects for the
 * renderer and validating their input.
 * 
 */
public interface BaseRendererResolver {

	/**
	 * 
	 * Instantiates a new BaseRendererRequest according to the content of given
	 * item
	 * 
	 * @param pStructElement
	 *            the xml element specifying request variables configuration
	 * @param pItem
	 *            the ContextItem to render
	 * @param pHttpServletRequest
	 *            the client's request object
	 * @return an instance of BaseRendererRequest
	 */
	BaseRendererRequest build(Element pStructElement, Item pItem,
			HttpServletRequest pHttpServletRequest);

	/**
	 * Validates the necessarily parameters according to the provided element
	 * and template
	 * 
	 * @param pStructElement
	 *            the xml element specifying request variables configuration
	 * @param pItem
	 *            the ContextItem to render
	 * @param pHttpServletRequest
	 *            the client's request object
	 * @return the state of validation
	 */
	boolean validate(Element pStructElement, Item pItem,
			HttpServletRequest pHttpServletRequest);

}
