package com.galdalor.portal.commons.api.content;

/**
 * Options to use during import/export operations.
 */
public interface Options {

    /**
     * Short names used directly as URL query parameter keys by the import/export client.
     */
    public static final String OPTIONALMETA = "om";
    public static final String PATH = "p";
    public static final String CREATEPATH = "cp";
    public static final String OVERWRITE = "o";

	/**
	 * Find the option with the given name.
	 * @param optionName the option to find.
	 * @return the option this Class was configured with or null if the object
	 *         has no such option.
	 */
	public String getOption(String optionName);

	/**
	 * Set an option for this Class.
	 * @param optionName the option to set.
	 * @param value the value to set for this option.
	 */
	public void setOption(String optionName, String value);
	/**
	 * Find all options with the given name
	 * 
	 * @param optionName
	 *            the name of the options to return.
	 * @return an array of options from this Class, matching the given name, or
	 *         null if this Class did not have any matching options.
	 */
	public String[] getOptions(String optionName);
}
