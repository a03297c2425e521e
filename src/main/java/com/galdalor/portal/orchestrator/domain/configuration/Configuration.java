/*
 * Serializable configuration object bound to XML with field access, so JAXB maps the fields and
 * their annotations directly, and the getters and setters serve only Java callers. It groups a
 * name and descriptions, collections of publish chains, hosts, target orchestrators, approval
 * groups and publish groups, a CMS repository entry, cache flush settings, a file store location
 * and three flags. Collection fields start as empty instances, so getters return non-null until a
 * setter replaces them. Username and password are kept out of the XML.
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

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso( 
		{ Hosts.class}
		)
/** Describe the whole client configuration */
public class Configuration implements Serializable {

    // A fixed value keeps Java serialization accepting earlier written instances while the fields
    // stay compatible.
    private static final long serialVersionUID = 996469600734717992L;

    private String name;
    
    private String editorialInstanceName;
	
    private String description;

	// Each wrapper and element pair writes the collection as one wrapper element that holds one
	// element per item, for example a publishChains element containing publishChain entries.
	@XmlElementWrapper(name = "publishChains")
	@XmlElement(name = "publishChain")
	private PublishChains publishChains = new PublishChains();

	@XmlElementWrapper(name = "hosts")
	@XmlElement(name = "host")
	private Hosts hosts = new Hosts();

	// The XML element is named cmsHost, not after the field, so documents must use that name.
	@XmlElement(name = "cmsHost")
	private CMSRepository cmsRepository;
        
    // Has no default, so this stays null until XML or the setter provides one.
    @XmlElement(name = "cacheFlushConfiguration")
    private CacheFlushConfiguration cacheFlushConfiguration;

	/**
	 * List of linked or, at least known Orchestrators to this one. 
	 */
	@XmlElementWrapper(name = "targetOrchestrators")
	@XmlElement(name = "host")
	private Hosts targetOrchestrators = new Hosts();
	
	private String fileStoreLocation;
     
    // Primitive flags default to false when the XML omits them.
    private boolean editorial;
    
    private boolean asynchImport;
    
    private boolean exportBundleValidationAllowed;
    
    @XmlElementWrapper(name = "approvalGroups")
    @XmlElement(name = "approvalGroup")
    private ApprovalGroups approvalGroups = new ApprovalGroups();
    
    @XmlElementWrapper(name = "publishGroups")
    @XmlElement(name = "publishGroup")
    private PublishGroups publishGroups = new PublishGroups();
    
    // XmlTransient keeps the credentials out of XML only; Java serialization of this Serializable
    // class still writes them, because the fields are not declared transient.
    @XmlTransient
    private String username;

    @XmlTransient
    private String password;

    public String getName() {
		return name;
	}

	public void setName(String pName) {
		this.name = pName;
	}

	
	public String getEditorialInstanceName() {
		return editorialInstanceName;
	}

	public void setEditorialInstanceName(String editorialInstanceName) {
		this.editorialInstanceName = editorialInstanceName;
	}

	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public PublishChains getPublishChains() {
		return publishChains;
	}


	public void setPublishChains(PublishChains pPublishChains) {
		this.publishChains = pPublishChains;
	}


	public Hosts getHosts() {
		return hosts;
	}


	// Setters store the given instance, so passing null makes the getter return null instead of an
	// empty instance.
	public void setHosts(Hosts pHosts) {
		this.hosts = pHosts;
	}

	public CMSRepository getCmsRepository() {
		return cmsRepository;
	}

	public void setCmsRepository(CMSRepository pCmsRepository) {
		this.cmsRepository = pCmsRepository;
	}
	
	public Hosts getTargetOrchestrators() {
		return targetOrchestrators;
	}

	public void setTargetOrchestrators(Hosts pTargetOrchestrators) {
		this.targetOrchestrators = pTargetOrchestrators;
	}

	public String getFileStoreLocation() {
		return fileStoreLocation;
	}

	public void setFileStoreLocation(String pFileStoreLocation) {
		this.fileStoreLocation = pFileStoreLocation;
	}

	public boolean isEditorial() {
		return editorial;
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

	public void setPassword(String pPassword) {
		this.password = pPassword;
	}

	public CacheFlushConfiguration getCacheFlushConfiguration() {
		return cacheFlushConfiguration;
	}

	public boolean isExportBundleValidationAllowed() {
		return exportBundleValidationAllowed;
	}

	public void setExportBundleValidationAllowed(boolean exportBundleValidationAllowed) {
		this.exportBundleValidationAllowed = exportBundleValidationAllowed;
	}

	public void setCacheFlushConfiguration(CacheFlushConfiguration cacheFlushConfiguration) {
		this.cacheFlushConfiguration = cacheFlushConfiguration;
	}

	public boolean isAsynchImport() {
		return asynchImport;
	}

	public void setAsynchImport(boolean asynchImport) {
		this.asynchImport = asynchImport;
	}
}
