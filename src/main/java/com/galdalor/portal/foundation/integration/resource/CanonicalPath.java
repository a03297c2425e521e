/*
 * Wraps a non-blank path after FoundationUrlUtils strips its context root, and uses only that
 * stripped string for equality, hashing and printing, so the readers can use it as a resource key.
 */
package com.galdalor.portal.foundation.integration.resource;

import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;

import org.apache.commons.lang3.StringUtils;

public final class CanonicalPath {

    private final String path;

    public CanonicalPath(String path) {
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException(
                    String.format("Path cannot be null or empty : %s", path));
        }
        // A blank, empty or null argument never gets here; the exception above already rejected
        // it.
        this.path = FoundationUrlUtils.stripContextRoot(path);
    }

    public final String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CanonicalPath && path.equals(((CanonicalPath) obj).path);
    }

    @Override
    public String toString() {
        // super.toString calls the overridden hashCode, so this prints the class name, '@', the
        // hex hash of the path, ':' and the path.
        return super.toString() + ":" + path;
    }
}
