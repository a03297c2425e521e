package com.galdalor.portal.commons.api.content;

/**
 * Add extra content options. For import and export
 *
 */
public interface Options {

    /** The constants that represent the options that can be supplied toward the executed operation. */
    public static final String OPTIONALMETA = "om";
    /**
     * These short keys name the OptionsImpl map entries; changing a value breaks callers that use
     * the literal key.
     */
    public static final String PATH = "p";
    public static final String CREATEPATH = "cp";
    public static final String OVERWRITE = "o";
    /**
     * Same flag as the transactional parameter of ContentImportExport.exportRepository.
     */
    public static final String TRANSACTIONAL = "t";

    /**
     * Gets an option from this options set.
     *
     * @param name the name of the option
     * @return the option value
     */
    public String getOption(String name);

    /**
     * Sets an option to this options set.
     *
     * @param name the name of the option
     * @param value the value of the option to set
     */
    public void setOption(String name, String value);

    /**
     * Get the options associated with the given name.
     *
     * @param name the options name to get
     * @return options for a given name
     */
    public String[] getOptions(String name);
}
