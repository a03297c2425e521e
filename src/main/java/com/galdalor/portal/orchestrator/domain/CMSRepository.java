package com.galdalor.portal.orchestrator.domain;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A CMSRepository defines a content services repository.
 * <p>
 * CMS repositories are similar to portal servers in that they both have a URL etc, but because they
 * need additional parameters a Repository needs its own domain class. A CMSRepository has e.g. a repositoryId field.
 * </p>
 * 
 */
@Entity
@DiscriminatorValue("C")
@XmlRootElement(name = "cmsHost")
public class CMSRepository extends Host {

    private static final long serialVersionUID = 2282417134734578456L;

    /**
     * Optional column, up to 255 characters.
     */
    @Column(name = "REPOSITORY_ID", length = 255, nullable = true)
    private String repositoryId;

    public CMSRepository() {}

    /**
     * 
     * @param pName
     */
    public CMSRepository(String pName) {
        // Always typed as CONTENT_SERVICES; the no-argument constructor leaves the type unset.
        super(pName, HostType.CONTENT_SERVICES);
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(final String pRepositoryID) {
        this.repositoryId = pRepositoryID;
    }
}
