/*
 * Defines a generic callback that receives an object and a suggestion string, returning nothing.
 */
package com.galdalor.portal.commons.search.util;

public interface SuggestionsTransformer<T> {

    void transform (T o, String suggestion);
}
