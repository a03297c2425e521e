/*
 * A JAXB-bound holder of a single flag; with field access, JAXB reads and writes the field
 * directly, so no setter is needed, and the no-argument constructor exists for unmarshalling.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Whether the content and portal caches are flushed after a publication.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CacheFlushConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When the enabled element is absent, the flag keeps its default of false.
     */
    @XmlElement(name = "enabled")
    private boolean enabled;

    public CacheFlushConfiguration() {
    }

    public CacheFlushConfiguration(final boolean pEnabled) {
        this.enabled = pEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
