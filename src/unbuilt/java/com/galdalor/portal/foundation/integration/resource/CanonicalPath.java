package com.galdalor.portal.foundation.integration.resource;

import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Canonical representation of a path to a resource.
 */
public final class CanonicalPath {

    private final String path;

    /**
     * Constructor for the resource path.
     *
     * @param path the canonical path
     */
    public CanonicalPath(String path) {
        // The blank check runs on the raw input, so a null, empty or whitespace-only path is
        // rejected before the context root is stripped.
        String modifiedPath = path;

        if (StringUtils.isBlank(modifiedPath)) {
            throw new IllegalArgumentException(String.format("Path cannot be null or empty : %s", path));
        }

        // Stripping the context root here makes paths that differ only by that prefix equal, since
        // equality and hashing use the stored value.
        modifiedPath = FoundationUrlUtils.stripContextRoot(modifiedPath);
        this.path = modifiedPath;
    }

    /**
     * Returns the resource path.
     *
     * @return path the resource path
     */
    public final String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CanonicalPath that = (CanonicalPath) o;

        // Equality is exact string comparison, so case and trailing slashes still make two paths
        // differ.
        return path.equals(that.path);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": path=" + path;
    }
}
