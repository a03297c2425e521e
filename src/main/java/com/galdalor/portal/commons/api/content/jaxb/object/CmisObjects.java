package com.galdalor.portal.commons.api.content.jaxb.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the cmisObjects complex type: the objects of one bootstrap file and the repositories they are for.
 *
 * <pre>
 * &lt;complexType name="cmisObjects"&gt;
 *   &lt;sequence&gt;
 *     &lt;element name="cmisObject" type="cmisObjectType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *   &lt;/sequence&gt;
 *   &lt;attribute name="repositoryId" use="required" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cmisObjects", propOrder = { "cmisObject" })
public class CmisObjects {

    // The field name gives the element name "cmisObject". Each object is one repeated element with
    // no wrapper.
    protected List<CmisObjectType> cmisObject;
    /** A regular expression that the id of the repository being bootstrapped must match. */
    @XmlAttribute(required = true)
    protected String repositoryId;

    /**
     * Gets the live list of objects; an absent list reads as empty.
     */
    public List<CmisObjectType> getCmisObject() {
        // The list is created on first access. An empty list marshals to no elements at all.
        if (cmisObject == null) {
            cmisObject = new ArrayList<CmisObjectType>();
        }
        return this.cmisObject;
    }

    /**
     * Gets the value of the repositoryId property.
     */
    public String getRepositoryId() {
        // required = true only affects a generated schema. Without schema validation the field is
        // null when the attribute is missing.
        return repositoryId;
    }
}
