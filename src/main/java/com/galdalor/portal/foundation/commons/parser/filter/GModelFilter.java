/*
 * StAX stream filter that accepts an event only when its element local name equals that of
 * QualifiedName.G_MODEL; unlike its sibling filters the comparison is case-sensitive.
 */
package com.galdalor.portal.foundation.commons.parser.filter;

import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;

public class GModelFilter implements StreamFilter {

    /* (non-Javadoc)
     * @see javax.xml.stream.StreamFilter#accept(javax.xml.stream.XMLStreamReader)
     */
    @Override
    public boolean accept(XMLStreamReader pXmlStreamReader) {
        boolean isGModel = false;
        // equals, not equalsIgnoreCase, so a tag whose name differs from G_MODEL only in letter
        // case is rejected.
        if (QualifiedName.G_MODEL.getLocalPart().equals(pXmlStreamReader.getName().getLocalPart())) {
            isGModel = true;
        }
        return isGModel;
    }

}
