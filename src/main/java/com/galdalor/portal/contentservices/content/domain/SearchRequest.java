/*
 * Holds search parameters that cannot be changed: repositories, paths, a search term and property
 * filters. Each "setter" returns a new instance with one part replaced and reuses the other parts
 * as they are. A path starting with "!" is an exclusion: paths() leaves it out, and
 * excludedPaths() returns it without the "!" and with its case unchanged. Equality, the hash code
 * and getKey are computed by reflection over the fields.
 */
package com.galdalor.portal.contentservices.content.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Jackson binds the fields directly and ignores unknown JSON properties.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Collection<String> repositories;
    private final Collection<String> paths;
    private final String searchTerm;
    private final Map<String, String> properties;

    /**
     * Defaults to no repositories, paths or properties, and an empty search term.
     */
    public SearchRequest() {
        this(new HashSet<>(), new HashSet<>(), "", new HashMap<>());
    }

    public SearchRequest(Collection<String> repositories, Collection<String> paths, String searchTerm,
            Map<String, String> properties) {
        // The collections and map are wrapped as read-only views, not copied. A null map or
        // collection throws NullPointerException.
        this.searchTerm = searchTerm;
        this.repositories = wrap(repositories);
        this.paths = wrap(paths);
        this.properties = Collections.unmodifiableMap(properties);
    }

    /**
     * Keeps the Set or List kind because reflective equality relies on the views' equals.
     * Unmodifiable sets and lists compare by content, while a plain unmodifiableCollection
     * compares only by identity.
     */
    @SuppressWarnings("unchecked")
    private static Collection<String> wrap(Collection<String> values) {
        if (values instanceof Set) {
            return Collections.unmodifiableSet((Set<String>) values);
        }
        if (values instanceof List) {
            return Collections.unmodifiableList((List<String>) values);
        }
        return Collections.unmodifiableCollection(values);
    }

    public SearchRequest(String searchTerm) {
        this(new HashSet<>(), new HashSet<>(), searchTerm, new HashMap<>());
    }

    public SearchRequest repositories(Set<String> repositories) {
        return new SearchRequest(repositories, paths, searchTerm, properties);
    }

    /**
     * Arrays.asList produces a List. So a request built from varargs is not equal to one built
     * from a Set with the same values, since a List never equals a Set.
     */
    public SearchRequest repositories(String... repositories) {
        return new SearchRequest(Arrays.asList(repositories), paths, searchTerm, properties);
    }

    public SearchRequest paths(Set<String> paths) {
        return new SearchRequest(repositories, paths, searchTerm, properties);
    }

    public SearchRequest paths(String... paths) {
        return new SearchRequest(repositories, Arrays.asList(paths), searchTerm, properties);
    }

    public Collection<String> repositories() {
        return repositories;
    }

    /**
     * For example, ["/docs", "!/docs/tmp"] gives {"/docs"}. Duplicates collapse in the result.
     */
    public Collection<String> paths() {
        return paths.stream().
                filter(p -> !p.startsWith("!")).
                collect(Collectors.toSet());
    }

    /**
     * Builds a fresh set on each call, so changing it does not affect the request.
     */
    public Collection<String> excludedPaths() {
        Set<String> excludedPaths = new HashSet<>();
        paths.stream().
                filter(p -> p.startsWith("!")).
                forEach(excluded -> excludedPaths.add(StringUtils.removeStart(excluded, "!")));
        return excludedPaths;
    }

    public String searchTerm() {
        return searchTerm;
    }

    public SearchRequest searchTerm(String searchTerm) {
        return new SearchRequest(repositories, paths, searchTerm, properties);
    }

    public SearchRequest properties(Map<String, String> properties) {
        return new SearchRequest(repositories, paths, searchTerm, properties);
    }

    public Map<String, String> properties() {
        return properties;
    }

    /**
     * Compares all non-transient fields by reflection. Two requests with the same values can still
     * differ if one holds its paths or repositories as a List and the other as a Set.
     */
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj, false);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, false);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Renders every field into a short-prefix string.
     */
    public Object getKey() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
