/*
 * Answers resource lookups by asking a list of other readers in turn. Every public method first
 * runs findDelegate, which normalises the path with PathUtils.cleanPath and picks the first
 * delegate whose exists returns true for the cleaned path. It then forwards the call to that
 * delegate. When no delegate claims the path, read, readAsString and zip throw
 * FileNotFoundException, resolve and resolveWithStream return null, exists returns false, and copy
 * does nothing.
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

/**
 * ResourceReader decorator that delegates the original calls to a chain of other ResourceReader implementations.
 * Everytime there is a call on this ResourceReader (e.g {@link ResourceReader#read(CanonicalPath)}), this class will
 * actually invoke the call on one of the delegates, trying to find the resource. The first of the delegates to find a
 * valid resource will be the delegate that will be returned.
 */
public class DelegatingResourceReader extends AbstractResourceReader {

    /**
     * Probe order for findDelegate, so earlier readers win when several hold the same path; the
     * list is used as given.
     */
    private final transient List<ResourceReader> delegates;

    public DelegatingResourceReader(final List<ResourceReader> pDelegates) {
        this.delegates = pDelegates;
    }

    /**
     * Varargs form wraps the arguments with Arrays.asList, keeping the order in which they are
     * passed.
     */
    public DelegatingResourceReader(final ResourceReader... pDelegates) {
        this(Arrays.<ResourceReader>asList(pDelegates));
    }

    @Override
    public byte[] read(final CanonicalPath path) throws IOException {
        final ResourceReader delegateReader = findDelegate(path);
        if (delegateReader == null) {
            throw new FileNotFoundException("None of the delegates were able to find [" + path.getPath() + "]");
        }
        // The chosen delegate receives the caller's original path, not the cleaned one that
        // findDelegate used for its exists probe.
        return delegateReader.read(path);
    }

    @Override
    public String readAsString(final CanonicalPath path) throws IOException {
        final ResourceReader delegate = findDelegate(path);
        if (delegate == null) {
            throw new FileNotFoundException("None of the delegates were able to find [" + path.getPath() + "]");
        }
        return delegate.readAsString(path);
    }

    @Override
    public byte[] zip(final String directoryPath) throws IOException {
        // The directory string is wrapped only for the lookup; the delegate's zip still receives
        // the raw string.
        final ResourceReader delegateReader = findDelegate(new CanonicalPath(directoryPath));
        if (delegateReader == null) {
            throw new FileNotFoundException("None of the delegates were able to find " + directoryPath);
        }
        return delegateReader.zip(directoryPath);
    }

    @Override
    public Resource resolve(final CanonicalPath path) {
        final ResourceReader delegateReader = findDelegate(path);
        if (delegateReader == null) {
            return null;
        }
        return delegateReader.resolve(path);
    }

    @Override
    public boolean exists(final CanonicalPath path) {
        final ResourceReader delegateReader = findDelegate(path);
        return delegateReader != null;
    }

    @Override
    public void copy(final String directoryPath, final File targetDirectory) throws IOException {
        // No error is raised when nothing matches, so a caller cannot tell a missing source
        // directory from an empty copy.
        final ResourceReader delegateReader = findDelegate(new CanonicalPath(directoryPath));
        if (delegateReader != null) {
            delegateReader.copy(directoryPath, targetDirectory);
        }
    }

    @Override
    public Resource resolveWithStream(final CanonicalPath path) {
        final ResourceReader delegateReader = findDelegate(path);
        if (delegateReader == null) {
            return null;
        }
        return delegateReader.resolveWithStream(path);
    }

    /**
     * Walks the delegates in list order and stops at the first match, so each call costs up to one
     * exists probe per delegate. A path that fails cleaning is treated as found nowhere.
     */
    private ResourceReader findDelegate(final CanonicalPath path) {
        CanonicalPath cleanedPath = cleanPath(path);

        if (cleanedPath == null) {
            return null;
        }

        for (final ResourceReader delegate : delegates) {
            if (delegate.exists(cleanedPath)) {
                return delegate;
            }
        }
        return null;
    }

    /**
     * Returns the same CanonicalPath instance when cleaning leaves the text unchanged and a new
     * instance otherwise. A DataException from PathUtils is turned into null, which findDelegate
     * reports as not found.
     */
    private CanonicalPath cleanPath(CanonicalPath path) {
        try {
            final String cleanedPath = PathUtils.cleanPath(path.getPath());
            if (!path.getPath().equals(cleanedPath)) {
                path = new CanonicalPath(cleanedPath);
            }
        } catch (final DataException e) {
            return null;
        }
        return path;
    }
}
