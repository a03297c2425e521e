package com.galdalor.portal.tools.importer.cli;

import java.util.Map;

/**
 * Abstract Cli. A CLI needs to implement this interface, and is created by the specific CliType
 *
 */
public interface BaseCli {
    /**
     * Execute the CLI action
     *
     * @param argValuesMap the arguments passed
     */
    void execute(Map<String, String> argValuesMap) throws ExecuteException;

    /**
     * Get the name of the CLI action
     */
    String getName();

    /**
     * Get the parameter description
     */
    String getParameterDescription();
}
