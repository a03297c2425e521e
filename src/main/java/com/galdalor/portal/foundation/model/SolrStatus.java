/*
 * JAXB-bound holder, with root element solr-status, that pairs a Solr server status with a node
 * label; the controller builds one per server with the two-argument constructor.
 */
package com.galdalor.portal.foundation.model;

import com.galdalor.portal.commons.search.model.SolrServerStatus;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With PROPERTY access, JAXB binds each getter/setter pair, so solrNode is also written, under its
 * default property name, while the status goes under status.
 */
@XmlRootElement(name = "solr-status")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class SolrStatus implements Serializable {

    private static final long serialVersionUID = -7597485121601723450l;

    private SolrServerStatus solrServerStatus;

    private String solrNode;

    /**
     * The no-argument constructor lets JAXB create instances when unmarshalling; both fields then
     * start null.
     */
    public SolrStatus() {}

    /**
     * Instantiates a new solr status.
     *
     * @param pSolrServerStatus
     *            the SolrServerStatus
     */
    public SolrStatus(SolrServerStatus pSolrServerStatus) {
        this.solrServerStatus = pSolrServerStatus;
    }

    /**
     * Used for the MASTER and SLAVE entries in the status response.
     */
    public SolrStatus(SolrServerStatus pSolrServerStatus, String pSolrNode) {
        this.solrServerStatus = pSolrServerStatus;
        this.solrNode = pSolrNode;
    }

    /**
     * @xsd.element name = "status"
     */
    @XmlElement(name = "status")
    public SolrServerStatus getSolrServerStatus() {
        return solrServerStatus;
    }

    /**
     * Sets the solr server status.
     *
     * @param pSolrServerStatus
     *            the solr server status
     */
    public void setSolrServerStatus(SolrServerStatus pSolrServerStatus) {
        this.solrServerStatus = pSolrServerStatus;
    }

    /**
     * Gets the solr node.
     *
     * @return the solr node
     */
    public String getSolrNode() {
        return solrNode;
    }

    public void setSolrNode(String solrNode) {
        this.solrNode = solrNode;
    }

}
