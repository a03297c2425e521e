package com.galdalor.portal.ptc.common.resource.exception;

/**
 * Base of the failures of the resource loaders. It carries the path of the resource that could
 * not be loaded.
 */
public class ResourceLoaderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String resourcePath;

    public ResourceLoaderException() {
        super();
    }

    public ResourceLoaderException(String message) {
        super(message);
    }

    public ResourceLoaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceLoaderException(Throwable cause) {
        super(cause);
    }

    /**
     * The path is set after construction, at the point of the throw. A second call replaces the
     * earlier path.
     */
    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * The message names the resource path when one is set.
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (resourcePath == null) {
            return message;
        }
        // Example: message "boom" with path a.xsl gives "boom [resource: a.xsl]". With a null
        // message the result is "[resource: a.xsl]".
        return (message == null ? "" : message + " ") + "[resource: " + resourcePath + "]";
    }
}
