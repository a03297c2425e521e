package com.galdalor.portal.ptc.common;

import java.util.Collection;
import java.util.List;

/**
 * Classes that implement this interface will be able to take Parameter objects
 * and store them.
 * 
 * 
 */
public interface Parameterizable 
{
    /**
     * Adds or overwrites a parameter to this tag/plugin.
     * @param param the parameter to add
     */
    void addParameter(Parameter param);
    
    /**
     * Fetches a Parameter class by name.
     * 
     * @param name
     *          Name of the parameter.
     * @return The parameter in question. NULL, if no such parameter
     *          exists.
     */
    Parameter getParameter(String name);

    /**
     * Returns all parameters.
     * @return a collection of Parameter objects
     */
    Collection<Parameter> getParameters();

    /**
     * Fetches a list of Parameter values from a named Parameter.
     * Returns null, if the named parameter does not exist.
     * @param param the name of the Parameter to fetch
     * @return all values of that Parameter
     */
    List<String> getParameterValues(String param);
}
