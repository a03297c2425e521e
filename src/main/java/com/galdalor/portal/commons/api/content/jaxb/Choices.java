package com.galdalor.portal.commons.api.content.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for choices complex type.
 *
 *
 *         <p>
 *
 *
 *         <pre>
 * &lt;complexType name="choices"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{http://www.galdalor.com/content/model/1.0}choice" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="openChoice" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "choices", propOrder = { "choice" })
public class Choices {

    // The schema demands at least one choice, but an empty list is not rejected here.
    @XmlElement(required = true)
    protected List<ChoiceType> choice;
    // A missing attribute reads as false.
    @XmlAttribute
    protected boolean openChoice;

    /**
     * Gets the value of the choice property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to
     * the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for
     * the choice property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getChoice().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ChoiceType }
     *
     *
     */
    public List<ChoiceType> getChoice() {
        // Created lazily, so a Choices without choice elements still returns an empty, modifiable
        // list.
        if (choice == null) {
            choice = new ArrayList<ChoiceType>();
        }
        return this.choice;
    }

    /**
     * Gets the value of the openChoice property.
     *
     */
    public boolean isOpenChoice() {
        return openChoice;
    }

    /**
     * Sets the value of the openChoice property.
     *
     */
    public void setOpenChoice(boolean value) {
        this.openChoice = value;
    }

}
