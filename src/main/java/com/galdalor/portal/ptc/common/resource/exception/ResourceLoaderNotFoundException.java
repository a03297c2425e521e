package com.galdalor.portal.ptc.common.resource.exception;

/**
 * There couldn't be found a resource loader able to load the given resource.
 */
public class ResourceLoaderNotFoundException extends ResourceLoaderException
{
    /**
     * Thrown when no delegate accepts the path; the resource path is set separately by the
     * thrower.
     */
    public ResourceLoaderNotFoundException()
    {
        super();
    }

    public ResourceLoaderNotFoundException( String message )
    {
        super( message );
    }

    public ResourceLoaderNotFoundException( String message, Throwable cause )
    {
        super( message, cause );
    }

    public ResourceLoaderNotFoundException( Throwable cause )
    {
        super( cause );
    }
}
