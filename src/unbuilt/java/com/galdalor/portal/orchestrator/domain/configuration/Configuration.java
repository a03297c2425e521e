/*
 * Holds one orchestrator cluster setup: name, description, publish chains, hosts, a CMS
 * repository, target orchestrators, a file store location, an editorial flag, and approval and
 * publish groups. JAXB maps it to and from XML through field access. The list-valued fields start
 * as empty collections, while the other fields start null or false. The editor's username and
 * password are carried in memory but left out of the XML.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.Hosts;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

/**
 * <code>Configuration</code> object describes the Portal Orchestrator cluster,
 * which systems to use, and for example the Publish Chain.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(value = { Hosts.class })
public class Configuration implements Serializable {

    /**
     * Name of the configuration.
     */
    private String name;

    /**
     * Description of the configuration.
     */
    private String description;

    // With field access, JAXB writes a publishChains wrapper element holding one publishChain
    // element per chain.
    @XmlElementWrapper(name = "publishChains")
    @XmlElement(name = "publishChain")
    private PublishChains publishChains;

    // Each host is written as a host element inside a hosts wrapper.
    @XmlElementWrapper(name = "hosts")
    @XmlElement(name = "host")
    private Hosts hosts;

    // Serialised under the element name cmsHost rather than the field name, without a wrapper. It
    // stays null unless set.
    @XmlElement(name = "cmsHost")
    private CMSRepository cmsRepository;

    // Uses the same host element name as hosts but sits inside its own targetOrchestrators
    // wrapper, so only the wrapper tells the two host lists apart in the XML.
    @XmlElementWrapper(name = "targetOrchestrators")
    @XmlElement(name = "host")
    private Hosts targetOrchestrators;

    // Without an annotation, field access maps this to an element named after the field.
    private String fileStoreLocation;

    // False until set.
    private boolean editorial;

    // Each approval group name becomes an approvalGroup element inside an approvalGroups wrapper;
    // publish groups below follow the same pattern.
    @XmlElementWrapper(name = "approvalGroups")
    @XmlElement(name = "approvalGroup")
    private ApprovalGroups approvalGroups;

    @XmlElementWrapper(name = "publishGroups")
    @XmlElement(name = "publishGroup")
    private PublishGroups publishGroups;

    /**
     * Username of the editor.
     */
    @XmlTransient
    private String username;

    /**
     * Password of the editor.
     */
    @XmlTransient
    private String password;

    // Every collection field starts empty rather than null, so callers can add to the lists of a
    // new instance directly. cmsRepository, the strings and the credentials stay unset, and a
    // setter can still replace any list with null.
    public Configuration() {
        this.publishChains = new PublishChains();
        this.hosts = new Hosts();
        this.targetOrchestrators = new Hosts();
        this.approvalGroups = new ApprovalGroups();
        this.publishGroups = new PublishGroups();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String pName) {
        this.name = pName;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String pDescription) {
        this.description = pDescription;
    }

    public PublishChains getPublishChains() {
        return this.publishChains;
    }

    // The given list is stored as the same reference, so later changes to it show through this
    // object.
    public void setPublishChains(PublishChains pPublishChains) {
        this.publishChains = pPublishChains;
    }

    public Hosts getHosts() {
        return this.hosts;
    }

    public void setHosts(Hosts pHosts) {
        this.hosts = pHosts;
    }

    public CMSRepository getCmsRepository() {
        return this.cmsRepository;
    }

    public void setCmsRepository(CMSRepository pCmsRepository) {
        this.cmsRepository = pCmsRepository;
    }

    public Hosts getTargetOrchestrators() {
        return this.targetOrchestrators;
    }

    public void setTargetOrchestrators(Hosts pTargetOrchestrators) {
        this.targetOrchestrators = pTargetOrchestrators;
    }

    public String getFileStoreLocation() {
        return this.fileStoreLocation;
    }

    public void setFileStoreLocation(String pFileStoreLocation) {
        this.fileStoreLocation = pFileStoreLocation;
    }

    public boolean isEditorial() {
        return this.editorial;
    }

    public void setEditorial(boolean pEditorial) {
        this.editorial = pEditorial;
    }

    public PublishGroups getPublishGroups() {
        return publishGroups;
    }

    public void setPublishGroups(PublishGroups pPublishGroups) {
        this.publishGroups = pPublishGroups;
    }

    public ApprovalGroups getApprovalGroups() {
        return approvalGroups;
    }

    public void setApprovalGroups(ApprovalGroups pApprovalGroups) {
        this.approvalGroups = pApprovalGroups;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String pUsername) {
        this.username = pUsername;
    }

    public String getPassword() {
        return password;
    }

    // Stored as given. @XmlTransient keeps it out of the marshalled XML.
    public void setPassword(String pPassword) {
        this.password = pPassword;
    }

}
