/*
 * Checked exception that carries a message and keeps the given string map in a private field.
 */
package com.galdalor.portal.foundation.presentation.renderer;

import java.util.Map;

public class ElementResolverException extends Exception {
    private Map<String,String> element;

    public ElementResolverException(String message, Map<String, String> element) {
        super(message);
        this.element = element;
    }
}
