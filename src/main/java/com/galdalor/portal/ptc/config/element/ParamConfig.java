package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ValueConfigContainerImpl;

/**
 * A [param] element: a name with the value of its [value] attribute or of its [value] children.
 */
public class ParamConfig extends ValueConfigContainerImpl {

    /**
     * Fixed at construction; values may still be set or added later.
     */
    private final String name;

    public ParamConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
