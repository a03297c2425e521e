package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ParamConfigContainerImpl;

/**
 * A [data-provider] element: defined by an id under [proxy], or inside a pipe either defined
 * there or referring to one of the proxy level by its id. The params hold the settings of the
 * provider (HTTP proxy host, port, timeouts ...); the class names a provider other than the
 * default one.
 */
public class DataProviderConfig extends ParamConfigContainerImpl {

    /**
     * A set id marks a definition; a pipe's entry with only refId is replaced by the definition of
     * that id after all files are read.
     */
    private String id;
    private String refId;
    /**
     * Enabled unless set otherwise.
     */
    private boolean enabled = true;
    private String dataProviderClass;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDataProviderClass() {
        return dataProviderClass;
    }

    public void setDataProviderClass(String dataProviderClass) {
        this.dataProviderClass = dataProviderClass;
    }
}
