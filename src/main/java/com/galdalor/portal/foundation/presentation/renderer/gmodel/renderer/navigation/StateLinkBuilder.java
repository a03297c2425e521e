package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.util.StringUtils;

/**
 * A helper class to provide valid dynamic state links given a current request uri and some state
 * overrides.
 */
class StateLinkBuilder {

    /**
     * Written in place of a state slot that neither the original URI nor a replacement fills.
     */
    protected static final String NULL_VALUE = "_";
    private final String originalUri;
    /**
     * Sorted by index, so states are emitted in position order regardless of the order setAt was
     * called in.
     */
    private final SortedMap<Integer, String> replacements = new TreeMap<Integer, String>();
    private final String stateSeparator;
    /**
     * Highest index set so far; it extends the output past the states present in the URI.
     */
    private Integer max = 0;

    /**
     * Constructs a new builder.
     *
     * @param requestUri   a valid URI in the format /bare_app_uri<em>stateSeparator</em>[\/state-value0[\/state-value1[...]]].
     *                     Blank URIs will result in a string containing only the character "#".
     * @param stateSeparator the character sequence separating the original part of the URI and the
     *                     dynamic part
     */
    public StateLinkBuilder(String requestUri, String stateSeparator) {
        this.originalUri = requestUri;
        this.stateSeparator = stateSeparator;
    }

    /**
     * Sets a value to a given position by defining the correct overridePosition.
     *
     * @param position The position of the replacement, a prefix character followed by the index (e.g. g1)
     * @param state    The new value to be given to the replacement
     * @return this object, to facilitate chaining
     */
    public StateLinkBuilder setAt(String position, String state) {
        // The first character is dropped as a prefix, so "g1" becomes index 1; a non-numeric rest
        // throws NumberFormatException.
        Integer key = Integer.valueOf(position.substring(1));
        replacements.put(key, state);
        if (key > max) {
            max = key;
        }
        return this;
    }

    @Override
    public String toString() {
        // Calling toString also merges the original states into replacements, so the result
        // reflects the URI at the time of the first call.
        if (StringUtils.hasText(originalUri)) {
            // The query string is split off first so a separator inside it cannot be mistaken for
            // the state part.
            String[] pathParts = originalUri.split("\\?");
            String query = (pathParts.length > 1) ? pathParts[1] : "";
            // The separator is used as a regular expression, so regex metacharacters in it take
            // effect.
            pathParts = pathParts[0].split(stateSeparator);
            String staticPath = pathParts[0];
            String dynamicPath = (pathParts.length > 1) ? pathParts[1] : "";
            mergeStateInfo(dynamicPath);
            return buildLinkString(staticPath, query);
        }
        return "#";
    }

    private void mergeStateInfo(String originalStateInfo) {
        String[] originalStateParts = new String[0];
        if (StringUtils.hasText(originalStateInfo)) {
            originalStateParts = originalStateInfo.split("/");
        }

        int originalStatesCount = originalStateParts.length;
        // The state count is the larger of the URI's state count and the highest index set, e.g.
        // states "a/b" with setAt("g4", x) gives a, b, "_", x.
        Integer totalStates = (max > originalStatesCount) ? max : originalStatesCount;

        // Indices are 1-based; overrides already present win over values from the URI.
        for (Integer i = 1; i <= totalStates; ++i) {
            if (!replacements.containsKey(i)) {
                String value =
                        (i > originalStatesCount) ? NULL_VALUE : originalStateParts[i - 1];
                replacements.put(i, value);
            }
        }
    }

    private String buildLinkString(String staticPath, String query) {
        StringBuilder sb = new StringBuilder();
        if (!staticPath.startsWith("/")) {
            sb.append("/");
        }
        sb.append(staticPath);
        boolean first = true;
        for (String state : replacements.values()) {
            if (first) {
                // The first state follows "//" and later ones "/", e.g. "/page//a/b?q=1".
                sb.append("//");
                first = false;
            } else {
                sb.append("/");
            }
            sb.append(state);
        }
        if (StringUtils.hasText(query)) {
            sb.append("?").append(query);
        }
        return sb.toString();
    }

}
