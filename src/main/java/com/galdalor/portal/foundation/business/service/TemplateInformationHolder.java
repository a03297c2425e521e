package com.galdalor.portal.foundation.business.service;

/**
 * Represents the template editor information.
 * 
 * 
 */
public class TemplateInformationHolder {
    
    /**
     * Last modification timestamp of the template file, as supplied by the caller.
     */
    private final long lastModified;
    
    /** the template file resource path */
    private final String path;
    
    /** the template file contents */
    private final String content;
    
    /**
     * Creates an instance.
     * 
     * @param lastModified
     *            The last modification timestamp.
     * @param path
     *            The currentTemplatePath.
     * @param content
     *            The TemplateContent.
     */
    public TemplateInformationHolder(long lastModified, String path, String content) {
        // All fields are final and set only here, so an instance never changes after construction.
        this.lastModified = lastModified;
        this.path = path;
        this.content = content;
    }
    
    /**
     * Returns the timestamp exactly as given to the constructor.
     */
    public long getLastModified() {
        return lastModified;
    }
    
    /**
     * Retrieves the template file resource path.
     * 
     * @return the template file resource path
     */
    public String getPath() {
        return path;
    }
    
    /**
     * Retrieves the template file contents.
     * 
     * @return the template file contents
     */
    public String getContent() {
        return content;
    }
    
}
