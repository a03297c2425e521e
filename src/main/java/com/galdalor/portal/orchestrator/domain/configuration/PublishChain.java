/*
 * A named publish chain that holds the top-level PublishChainElement entries, marshalled by JAXB
 * as a root element with field access. The elements are written inside a "publishChainElements"
 * wrapper, each one as a "publishChainElement". Each element can nest further elements, so a chain
 * forms a tree.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PublishChain implements Serializable {

    /**
     * This field has no annotation, but field access still maps it to an element named after the
     * field.
     */
    private String publishChainName;

    @XmlElementWrapper(name = "publishChainElements")
    @XmlElement(name = "publishChainElement")
    private PublishChainElements publishChainElements = new PublishChainElements();

    public PublishChain() {
    }

    /**
     * @return the publishChainName
     */
    public String getPublishChainName() {
        return publishChainName;
    }

    /**
     * @param pPublishChainName the publishChainName to set
     */
    public void setPublishChainName(String pPublishChainName) {
        this.publishChainName = pPublishChainName;
    }

    /**
     * @return the publishChainElements
     */
    public PublishChainElements getPublishChainElements() {
        return publishChainElements;
    }

    /**
     * @param pPublishChainElements the publishChainElements to set
     */
    public void setPublishChainElements(PublishChainElements pPublishChainElements) {
        this.publishChainElements = pPublishChainElements;
    }

}
