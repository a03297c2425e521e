/*
 * A list of ContentMapEntry objects whose getter returns the list itself, so JAXB writes each
 * entry as a contentEntry element.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class ContentMapEntries extends GenericList<ContentMapEntry> {
    
    @XmlElement(name = "contentEntry")
    public List<ContentMapEntry> getObjects() {
        return this;
    }
    
}
