/*
 * Holds LinkMapEntry objects and exposes the list itself through getObjects, so each one is bound
 * as a linkEntry element.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class LinkMapEntries extends GenericList<LinkMapEntry> {
    
    @XmlElement(name = "linkEntry")
    public List<LinkMapEntry> getObjects() {
        return this;
    }
    
}
