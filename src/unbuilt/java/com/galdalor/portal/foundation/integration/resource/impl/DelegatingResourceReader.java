/*
 * Combines several ResourceReaders into one. For each call, findDelegate asks the delegates in
 * list order whether the path exists, and the first that answers true handles the call. When none
 * matches, read, readAsString and zip throw FileNotFoundException, resolve returns null, exists
 * returns false and copy does nothing.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.commons.utils.PathUtils;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.core.io.Resource;

public class DelegatingResourceReader extends AbstractResourceReader {

    private final transient List<ResourceReader> delegates;

    public DelegatingResourceReader(List<ResourceReader> pDelegates) {
        delegates = pDelegates;
    }

    public DelegatingResourceReader(ResourceReader... pDelegates) {
        // Arrays.asList wraps the varargs array as a fixed-size list, so delegates cannot be added
        // or removed through this list.
        delegates = Arrays.asList(pDelegates);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] read(CanonicalPath path) throws IOException {
        final ResourceReader delegateReader = findDelegate(path);
        if (delegateReader == null) {
            throw new FileNotFoundException("None of the delegates were able to find [" + path.getPath() + "]");
        }
        return delegateReader.read(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String readAsString(CanonicalPath path) throws IOException {
        final ResourceReader delegate = findDelegate(path);
        if (delegate == null) {
            throw new FileNotFoundException("None of the delegates were able to find [" + path.getPath() + "]");
        }
        return delegate.readAsString(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] zip(String directoryPath) throws IOException {
        // The string is wrapped only for the lookup; the chosen delegate receives the original
        // directoryPath.
        final ResourceReader delegateReader = findDelegate(new CanonicalPath(directoryPath));
        if (delegateReader == null) {
            throw new FileNotFoundException("None of the delegates were able to find " + directoryPath);
        }
        return delegateReader.zip(directoryPath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource resolve(CanonicalPath path) {
        final ResourceReader delegateReader = findDelegate(path);
        if (delegateReader == null) {
            return null;
        }
        return delegateReader.resolve(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists(CanonicalPath path) {
        final ResourceReader delegateReader = findDelegate(path);
        return delegateReader != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copy(String directoryPath, File targetDirectory) throws IOException {
        // Unlike zip, copy ignores an unknown directory silently instead of reporting it.
        final ResourceReader delegateReader = findDelegate(new CanonicalPath(directoryPath));
        if (delegateReader != null) {
            delegateReader.copy(directoryPath, targetDirectory);
        }
    }

    private ResourceReader findDelegate(CanonicalPath path) {
        try {
            // PathUtils.cleanPath may rewrite the path. The rewritten path is used only for the
            // exists checks below; the calling methods still pass the caller's original path to
            // the chosen delegate.
            String cleanedPath = PathUtils.cleanPath(path.getPath());
            if (!path.getPath().equals(cleanedPath)) {
                path = new CanonicalPath(cleanedPath);
            }
        } catch (DataException e) {
            // A path that cleanPath rejects is treated as found by no delegate, so each caller
            // falls back to its own not-found behaviour.
            return null;
        }

        // Order decides ties: when several delegates hold the same path, the earliest one in the
        // list wins.
        for (ResourceReader delegate : delegates) {
            if (delegate.exists(path)) {
                return delegate;
            }
        }
        return null;
    }

}
