package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Header node wrapper to a collection of configuration elements
 * <p>
 * <code>PortalMappings</code>
 * </p>
 */
@XmlSeeAlso(value = { PortalMapping.class })
public class PortalMappings extends GenericList<PortalMapping> {

	/**
	 * @serial
	 */
	private static final long serialVersionUID = 1L;

	public PortalMappings() {
	}

	/**
	 * @param mappings
	 */
	public PortalMappings(Collection<? extends PortalMapping> mappings) {
		super(mappings);
	}

	/**
	 * @param capacity
	 */
	public PortalMappings(int capacity) {
		super(capacity);
	}
	
    /**
     * @param elements
     */
    public PortalMappings(PortalMapping... elements ) {
        // Presized to the varargs count; the elements are added in the given order.
        super(elements.length);
        for (PortalMapping item : elements) {
            this.add(item);
        }
    };

	/**
	 * Returns the List of PortalMapping objects.
	 * 
	 * @return the List of PortalMapping objects
	 */
	@Override
	public List<PortalMapping> getObjects() {

		// Returns the list itself, not a copy.
		return this;
	}
}
