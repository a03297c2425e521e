/*
 * Holds widget and container counts under one JAXB root element, so both are marshalled together
 * as the children "widgets" and "containers". Both fields stay null until their setters are
 * called.
 */
package com.galdalor.portal.foundation.domain;

import com.galdalor.portal.foundation.domain.stats.ContainerStatistics;
import com.galdalor.portal.foundation.domain.stats.WidgetStatistics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PortalStatistics {

    private WidgetStatistics widgetStatistics;
    private ContainerStatistics containerStatistics;

    /**
     * JAXB reads these properties through the getters, which is where the element names are set.
     */
    @XmlElement(name = "widgets")
    public WidgetStatistics getWidgetStatistics() {
        return widgetStatistics;
    }

    @XmlElement(name = "containers")
    public ContainerStatistics getContainerStatistics() {
        return containerStatistics;
    }

    public void setWidgetStatistics(WidgetStatistics pWidgetStatistics) {
        widgetStatistics = pWidgetStatistics;
    }


    public void setContainerStatistics(ContainerStatistics pContainerStatistics) {
        containerStatistics = pContainerStatistics;
    }

}
