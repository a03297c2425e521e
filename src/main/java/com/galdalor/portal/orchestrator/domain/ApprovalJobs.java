/*
 * JAXB-bindable list of ApprovalJob objects built on GenericList, written out with each entry as
 * an "approvalJob" element.
 */
package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement
@XmlSeeAlso({ApprovalJob.class})
public class ApprovalJobs extends GenericList<ApprovalJob> {

    private static final long serialVersionUID = 1L;

    public ApprovalJobs() {
        super();
    }

    /**
     * @param pCollection
     */
    public ApprovalJobs(Collection<? extends ApprovalJob> pCollection) {
        super(pCollection);
    }

    /**
     * @param pInitialCapacity
     */
    public ApprovalJobs(int pInitialCapacity) {
        super(pInitialCapacity);
    }

    @Override
    @XmlElement(name = "approvalJob")
    public List<ApprovalJob> getObjects() {
        // Returning the list itself rather than a copy means anything done through getObjects
        // changes this list directly.
        return this;
    }
}
