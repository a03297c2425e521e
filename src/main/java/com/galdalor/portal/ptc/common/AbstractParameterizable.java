package com.galdalor.portal.ptc.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of the <code>Parameterizable</code> interface
 *
 *
 */
public class AbstractParameterizable implements Parameterizable {
	/**
	 * Stores parameters.
	 */
	Map<String, Parameter> parameters = new HashMap<String, Parameter>();
	
	public void addParameter(Parameter param) {
		// Keyed by name, so adding a second parameter with the same name replaces the first; a
		// parameter with a null name is stored under the null key.
		parameters.put(param.getName(), param);
	}

	public Parameter getParameter(String name) {
		return parameters.get(name);
	}
	
	public Collection<Parameter> getParameters() {
		// This is a live view of the map's values, so later adds and replacements show through it.
		return parameters.values();
	}
	
	/**
	 * Returns a single String value from a Parameter, or <code>null</code>
	 * if the Parameter doesn't exist.
	 * @param name the name of the Parameter
	 * @return the value of the Parameter
	 */
	public String getParameterValue(String name) {
	    Parameter param = getParameter(name);
	    // An existing parameter with an empty value list yields null here, the same as a missing
	    // one.
	    if (param != null && param.getValues().size() > 0) {
	        return param.getValues().get(0);
	    }
	    
	    return null;
	}
	
	/**
	 * Returns a List of String values from a Parameter, or <code>null</code>
	 * if the Parameter doesn't exist.
	 * @param name the name of the Parameter
	 * @return the value of the Parameter
	 */
    public List<String> getParameterValues(String name) {
        Parameter p = parameters.get(name);
        if (p != null) {
            // Returns the parameter's own list, not a copy.
            return p.getValues();
        }
        return null;
    }
}
