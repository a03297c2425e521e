/*
 * Combines several resource loaders into one by asking each, in list order, whether it accepts a
 * path and handing the whole load to the first that does. The constructor validates the list once,
 * so canLoadResourceFrom and loadResource can iterate it without null checks. When no loader
 * accepts the path, loadResource throws ResourceLoaderNotFoundException carrying the path and the
 * class names of every configured loader.
 */
package com.galdalor.portal.ptc.common.resource.impl;

import com.galdalor.portal.ptc.common.resource.ResourceLoader;
import com.galdalor.portal.ptc.common.resource.exception.IllegalResourcePathException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceLoaderNotFoundException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotFoundException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotReadableException;

import java.io.InputStream;
import java.util.List;

/**
 * Uses a list of resource loaders to load a given path.
 */
public class DelegatingResourceLoader implements ResourceLoader
{
    // -------------------------------------------------------------------------

    private List<? extends ResourceLoader> resourceLoaders;

    /**
     * Rejects a null list, an empty list or any null element before storing it; the given list is
     * stored as is.
     */
    public DelegatingResourceLoader( List<? extends ResourceLoader> resourceLoaders )
    {
        checkResourceLoaders( resourceLoaders );
        this.resourceLoaders = resourceLoaders;
    }

    private void checkResourceLoaders( List<? extends ResourceLoader> resourceLoaders )
    {
        if ( resourceLoaders == null )
        {
            throw new NullPointerException( "resourceLoaders" );
        }
        else if ( resourceLoaders.size() == 0 )
        {
            throw new IllegalArgumentException( "resourceLoaders doesn't contain any resource loader" );
        }

        // An empty list is already rejected above, so this loop only looks for null elements, and
        // its message prints the whole collection through its toString.
        for ( ResourceLoader resourceLoader : resourceLoaders )
        {
            if ( resourceLoader == null )
            {
                throw new IllegalArgumentException( "resourceLoaders contains a null Resource loader; resourceLoaders="
                    + resourceLoaders );
            }
        }
    }

    // -------------------------------------------------------------------------

    @Override
    public boolean canLoadResourceFrom( String path )
    {
        // Returns true as soon as any loader accepts the path; a null path is passed on to each
        // loader, which decides for itself.
        for ( ResourceLoader resourceLoader : resourceLoaders )
        {
            if ( resourceLoader.canLoadResourceFrom( path ) )
            {
                return true;
            }
        }

        return false;
    }

    // Delegates to the first resource loader able to load the path.
    @Override
    public InputStream loadResource( String path ) throws IllegalResourcePathException, ResourceNotFoundException,
        ResourceNotReadableException, ResourceLoaderNotFoundException
    {
        // List order sets priority: only the first accepting loader is used, and any exception it
        // throws reaches the caller without the later loaders being tried.
        for ( ResourceLoader resourceLoader : resourceLoaders )
        {
            if ( resourceLoader.canLoadResourceFrom( path ) )
            {
                return resourceLoader.loadResource( path );
            }
        }

        throw newResourceLoaderNotFoundException( path );
    }

    private ResourceLoaderNotFoundException newResourceLoaderNotFoundException( String path )
    {
        ResourceLoaderNotFoundException resourceLoaderNotFoundException = new ResourceLoaderNotFoundException(
            getResourceLoaderNotFoundErrorMessage() );
        resourceLoaderNotFoundException.setResourcePath( path );
        return resourceLoaderNotFoundException;
    }

    /**
     * For two loaders this builds a message such as "could not find any resource loader able to
     * load the given resource; loaders=[a.B, c.D]", using the first flag to put a comma only
     * between names.
     */
    private String getResourceLoaderNotFoundErrorMessage()
    {
        StringBuilder errorMessage = new StringBuilder(
            "could not find any resource loader able to load the given resource" );

        if ( resourceLoaders != null )
        {
            errorMessage.append( "; loaders=[" );
            boolean first = true;
            for ( ResourceLoader resourceLoader : resourceLoaders )
            {
                if ( first )
                {
                    first = false;
                }
                else
                {
                    errorMessage.append( ", " );
                }
                errorMessage.append( getClassName( resourceLoader ) );
            }
            errorMessage.append( "]" );
        }

        return errorMessage.toString();
    }

    private String getClassName( Object object )
    {
        if ( object == null )
        {
            return null;
        }

        return object.getClass().getName();
    }

    // -------------------------------------------------------------------------
}
