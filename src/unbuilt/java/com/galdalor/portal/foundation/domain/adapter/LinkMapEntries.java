package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * All link map entry items are stored in the link map represented by the <code>linkEntry</code> element.
 *
 */
public class LinkMapEntries extends GenericList<LinkMapEntry> {

   @Override
   @XmlElement(name = "linkEntry")
   public List<LinkMapEntry> getObjects() {
      // The list is its own element collection, so each entry is written as a linkEntry element.
      return this;
   }
}
