/*
 * StAX stream filter that accepts an event only when its element local name equals that of
 * QualifiedName.BB_RESOURCES, ignoring case; namespace and prefix are not compared, so both start
 * and end tags of that name pass.
 */
package com.galdalor.portal.foundation.commons.parser.filter;

import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;

public class BbResourcesFilter implements StreamFilter {

    /* (non-Javadoc)
     * @see javax.xml.stream.StreamFilter#accept(javax.xml.stream.XMLStreamReader)
     */
    @Override
    public boolean accept(XMLStreamReader pXmlStreamReader) {
        boolean isBbResources = false;
        // getName is defined by StAX only for START_ELEMENT and END_ELEMENT events and throws
        // IllegalStateException for others.
        if (QualifiedName.BB_RESOURCES.getLocalPart().equalsIgnoreCase(pXmlStreamReader.getName().getLocalPart())) {
            isBbResources = true;
        }
        return isBbResources;
    }

}
