/*
 * Named XML list of common item references. getObjects returns the list itself, so each entry
 * marshals as an itemRef element of the common item reference type.
 */
package com.galdalor.portal.commons.api.publishing;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "commonItemRefs")
@XmlSeeAlso(CommonItemRef.class)
public class CommonItemRefs extends GenericList<CommonItemRef> {
    @Override
    @XmlElement(name = "itemRef", type = CommonItemRef.class)
    public List<CommonItemRef> getObjects() {
        return this;
    }
}
