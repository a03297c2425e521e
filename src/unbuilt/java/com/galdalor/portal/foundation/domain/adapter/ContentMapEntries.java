package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * All content map entry items are stored in the content map represented by the <code>contentEntry</code> element.
 *
 */
public class ContentMapEntries extends GenericList<ContentMapEntry> {

   @Override
   @XmlElement(name = "contentEntry")
   public List<ContentMapEntry> getObjects() {
      // The list is its own element collection, so each entry is written as a contentEntry
      // element.
      return this;
   }
}
