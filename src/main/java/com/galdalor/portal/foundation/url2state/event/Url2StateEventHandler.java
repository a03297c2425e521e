package com.galdalor.portal.foundation.url2state.event;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.utils.Url2StateUtil;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.BooleanPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.ContentRefPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.DoublePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.LongPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.NullPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringArrayPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.presentation.event.BeforeServerSideRenderingEvent;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractSynchronousEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * URL2State event handler. Responsible for applying the current browser state (based on the URL) to page
 * widgets definition.
 */
@Scope("prototype")
@Component
public class Url2StateEventHandler extends AbstractSynchronousEventHandler {

	private static final StrictLogger LOG = LoggerFactory.PS
			.logger(Url2StateEventHandler.class);

	/**
     * Servlet request; may not exist where used e.g. in async pre-rendering
     */
    @Autowired(required=false)
	private transient HttpServletRequest servletRequest;

    /**
     * Application configuration
     */
    @Autowired
	ApplicationConfiguration applicationConfiguration;

	/**
	 * Default constructor
	 */
	public Url2StateEventHandler() {
		super(BeforeServerSideRenderingEvent.class);
	}

	/**
	 * @return priority
	 */
	@Override
	public int getPriority() {
		return 20;
	}

	/**
	 * Apply url2state to a page rendering event context
	 * 
	 * @param event
	 *            The event
	 * @throws EventHandlerException
	 *             If any problems occurred during browser state propagation
	 */
	@Override
	public void handleEvent(final Event event) throws EventHandlerException {
		// This cast relies on the handler being registered only for BeforeServerSideRenderingEvent
		// in the constructor.
		final BeforeServerSideRenderingEvent evenHandler = (BeforeServerSideRenderingEvent) event;

		final Item item = evenHandler.getRootItem();

		// Without a request, as in async pre-rendering, the model is left untouched.
		if (this.servletRequest != null) {
			final String requestUri;
			final Object object = this.servletRequest
					.getAttribute("url2StateUri");
			// A "url2StateUri" request attribute overrides the request URI, so the context and
			// state can be supplied explicitly.
			if (object != null && object instanceof String) {
				// Context and state specified explicitly
				requestUri = (String) object;
			} else {
				// Derived from servlet request
				requestUri = this.servletRequest.getRequestURI();
			}
			LOG.debug("requestUri = {}", requestUri);

			final String stateSeparator = this.applicationConfiguration
					.getDynamicStateLinkIdentifier();
			final StateURLParser parser = new StateURLParser(requestUri,
					stateSeparator);

			// When there is no state, the empty map makes applyValue fall back to each property's
			// default values.
			Map<String, String> dynamicValues = Collections.<String, String> emptyMap();

			if (parser.hasState()) {
				dynamicValues = Url2StateUtil.extractDynamicValues(
						parser.getState(), parser.getQueryString());
			}

			applyUrl2StateToModel(item, dynamicValues);
		}
	}

	/**
	 * Apply url-to-state transformation to an item and, for containers, to all
	 * of its descendants.
	 * 
	 * @param item
	 *            The item where to apply the state
	 * @param dynamicValues
	 *            Extracted key value pairs from URL.
	 */
	protected void applyUrl2StateToModel(final Item item,
			final Map<String, String> dynamicValues) {
		applyValue(item, dynamicValues);

		if (item instanceof BaseContainer) {
			final BaseContainer container = (BaseContainer) item;
			for (final Item child : container.getChildren()) {
				applyUrl2StateToModel(child, dynamicValues);
			}
		}
	}

	/**
	 * Apply the property value.
	 * 
	 * @param modelItem
	 *            The item in which the value is to be applied.
	 * @param dynamicValues
	 *            Extracted key value pairs from URL.
	 */
	protected void applyValue(final Item modelItem,
			final Map<String, String> dynamicValues) {

		// The new map is filled from the original definitions and then receives the "_url2state"
		// copies. Because the originals are iterated while only this map is changed, no concurrent
		// modification occurs. It is sorted by name.
		final Map<String, PropertyDefinition> newPropertyDefinitions = new TreeMap<String, PropertyDefinition>();
		newPropertyDefinitions.putAll(modelItem.getPropertyDefinitions());

		for (final PropertyDefinition propertyDefinition : modelItem.getPropertyDefinitions().values()) {
			// loading the default property values
			final Map<String, String> defaultPropertyValues = Url2StateUtil.extractDefaultValues(propertyDefinition.getValue().getInternalValue());

			if (Url2StateUtil.isUrl2StateProperty(propertyDefinition.getValue().getInternalValue())) {
				// The copy is taken before updateProperty changes the value, so it keeps the
				// unrendered placeholder text.
				addUrl2StateProperty(newPropertyDefinitions, propertyDefinition);
				// Dynamic values replace the defaults completely; defaults are used only when the
				// URL supplied no values at all.
				if (dynamicValues.size() > 0)
				{
					// getting the dynamic values from state
					updateProperty(propertyDefinition, dynamicValues);
				} else {
					updateProperty(propertyDefinition, defaultPropertyValues);
				}
			}			
		}
		modelItem.setPropertyDefinitions(newPropertyDefinitions);
	}

	/**
	 * Stores a copy of the property, keeping its original value, under the
	 * property name suffixed with "_url2state", and clears the view hint of
	 * the original property.
	 */
	private Map<String, PropertyDefinition> addUrl2StateProperty(
			final Map<String, PropertyDefinition> map,
			PropertyDefinition propertyDefinition) {
		PropertyDefinition clonedProperty = new PropertyDefinition();
		clonedProperty.setItemName(propertyDefinition.getItemName());
		clonedProperty.setManageable(propertyDefinition.getManageable());
		clonedProperty.setMarkedForDeletion(propertyDefinition.getMarkedForDeletion());
		clonedProperty.setReadonly(propertyDefinition.getReadonly());
		clonedProperty.setReadOnlyMap(propertyDefinition.getReadOnlyMap());
		clonedProperty.setVersioning(propertyDefinition.getVersioning());
		clonedProperty.setLabel(propertyDefinition.getLabel());
		clonedProperty.setName(propertyDefinition.getName()+"_url2state");
		// The copy always stores the raw internal value as a string, whatever the original's type
		// was.
		BasePropertyValue value = new StringPropertyValue(propertyDefinition.getValue().getInternalValue());
		clonedProperty.setValue(value);
		clonedProperty.setViewHint(propertyDefinition.getViewHint());
		map.put(clonedProperty.getName(), clonedProperty);

		// The original's view hint is cleared after it has been copied onto the clone, so only the
		// "_url2state" copy keeps the hint.
		propertyDefinition.setViewHint("");
		
		return map;		
	}

	/**
	 * Update the property value.
	 * 
	 * @param propertyDefinition
	 *            The property to update.
	 * @param values
	 *            Key value pairs to apply to the property.
	 */
	protected void updateProperty(
			final PropertyDefinition propertyDefinition,
			final Map<String, String> values) {
		String propertyValue = propertyDefinition.getValue().getInternalValue();
		String renderedPropertyValue = propertyValue;
		
		renderedPropertyValue = Url2StateUtil.replacePlaceholdersWithValues(renderedPropertyValue, values);

		// The property is replaced only when a placeholder was actually substituted, so unchanged
		// properties keep their typed value.
		if (!renderedPropertyValue.equals(propertyValue)) {
			LOG.debug("applying value to url2state placeholder: {}", renderedPropertyValue);
			// The rendered value is always a String; it is parsed for "boolean", "double" and "long"
			// types, while other unsupported types raise IllegalArgumentException.
			propertyDefinition.setValue(getUpdatedPropertyValue(
					propertyDefinition.getValue().getType(), propertyDefinition
							.getItemName(), renderedPropertyValue));
		}
	}

	/**
	 * Builds a typed property value from the provided data.
	 * 
	 * @return A property value whose class depends on the type e.g. for
	 *         "double" a {@link DoublePropertyValue} instance, or a
	 *         {@link NullPropertyValue} when the state is null.
	 * @param type
	 *            The property type
	 * @param name
	 *            The item name
	 * @param state
	 *            The state
	 * @throws IllegalArgumentException
	 *             Can't convert the given data to a value of the type, or the
	 *             type can not be dynamically set.
	 */
	protected BasePropertyValue<?> getUpdatedPropertyValue(final String type, final String name, final Object state) {
		try {
			// A null state becomes a NullPropertyValue whatever the type, even an unknown one.
			if (state == null) {
				return new NullPropertyValue();
			}

			if ("boolean".equalsIgnoreCase(type)) {
				return new BooleanPropertyValue(state instanceof String ? Boolean.valueOf((String) state) : (Boolean) state);
			} else if ("double".equalsIgnoreCase(type)) {
				return new DoublePropertyValue(state instanceof String ? Double.valueOf((String) state) : (Double) state);
			} else if ("long".equalsIgnoreCase(type)) {
				return new LongPropertyValue(state instanceof String ? Long.valueOf((String) state) : (Long) state);
			} else if ("string".equalsIgnoreCase(type)) {
				return new StringPropertyValue((String) state);
			} else if ("contentRef".equalsIgnoreCase(type)) {
				return new ContentRefPropertyValue((String) state);
			} else if ("stringArray".equalsIgnoreCase(type)) {
				return new StringArrayPropertyValue((String[]) state);
			} 
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't parse the value as "
					+ type + " for property '" + name + "'", e);
		}
		// This is reached only when no known type matched; type names are compared ignoring case.
		throw new IllegalArgumentException("Property of type " + type
				+ " can not be dynamically set.");
	}

	/**
	 * Sets HTTP servlet request to be used as the source of the
	 * URL/context/state
	 * 
	 * @param servletRequest
	 *            Servlet request; may be null when no servlet request exists
	 *            e.g. async pre-rendering
	 */
	public void setServletRequest(final HttpServletRequest servletRequest) {
		this.servletRequest = servletRequest;
	}

	public void setApplicationConfiguration(
			final ApplicationConfiguration applicationConfiguration) {
		this.applicationConfiguration = applicationConfiguration;
	}

}
