/*
 * One node of a publish chain. It holds a target orchestrator, the approval and publish-state
 * flags, optional portal-name mappings and nested child elements of the same type, which make the
 * chain a tree. getMappedPortal translates a source portal name through this node's mappings and
 * returns the name unchanged when nothing matches.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import java.io.Serializable;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PublishChainElement implements Serializable {

    @XmlElementWrapper(name = "portalMappings")
    @XmlElement(name = "portalMapping")
    private PortalMappings portalMappings;

    private String targetOrchestrator;
    private boolean requiresApproval;
    private boolean updatePublishStates;

    @XmlElementWrapper(name = "publishChainElements")
    @XmlElement(name = "publishChainElement")
    private PublishChainElements publishChainElements = new PublishChainElements();

    public PublishChainElement() {
    }

    /**
     * @return the targetOrchestrator
     */
    public String getTargetOrchestrator() {
        return targetOrchestrator;
    }

    /**
     * @param pTargetOrchestrator the targetOrchestrator to set
     */
    public void setTargetOrchestrator(String pTargetOrchestrator) {
        this.targetOrchestrator = pTargetOrchestrator;
    }

    /**
     * @return the publishChainElements
     */
    public PublishChainElements getPublishChainElements() {
        return publishChainElements;
    }

    /**
     * @param fPublishChainElements the publishChainElements to set
     */
    public void setPublishChainElements(PublishChainElements fPublishChainElements) {
        this.publishChainElements = fPublishChainElements;
    }

    /**
     * @return the portalMappings
     */
    public PortalMappings getPortalMappings() {
        return portalMappings;
    }

    /**
     * @param pPortalMappings the portalMappings to set
     */
    public void setPortalMappings(PortalMappings pPortalMappings) {
        this.portalMappings = pPortalMappings;
    }

    public boolean isRequiresApproval() {
        return requiresApproval;
    }

    public void setRequiresApproval(boolean pRequiresApproval) {
        this.requiresApproval = pRequiresApproval;
    }

    public boolean isUpdatePublishStates() {
        return updatePublishStates;
    }

    public void setUpdatePublishStates(boolean pUpdatePublishStates) {
        this.updatePublishStates = pUpdatePublishStates;
    }

    /**
     * Starts from the given name and scans every mapping without stopping early, so the last
     * matching entry wins. For example, with mappings A->B and A->C, "A" returns "C", while "X"
     * returns "X" unchanged.
     */
    public String getMappedPortal(String sourcePortalName) {
        String targetPortal = sourcePortalName;
        if (this.portalMappings != null) {
            Iterator<PortalMapping> it = this.portalMappings.iterator();

            while (it.hasNext()) {
                PortalMapping portalMapping = it.next();
                // equals is called on the entry's source, so each mapping needs a non-null source
                // portal. A null argument matches nothing and is returned as null.
                if (portalMapping.getSourcePortal().equals(sourcePortalName)) {
                    targetPortal = portalMapping.getTargetPortal();
                }
            }
        }

        return targetPortal;
    }

}
