/*
 * StAX stream filter that accepts an event only when its element local name equals that of
 * QualifiedName.G_INCLUDE, ignoring case; namespace and prefix are not compared.
 */
package com.galdalor.portal.foundation.commons.parser.filter;

import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;

public class GIncludeFilter implements StreamFilter {

    /* (non-Javadoc)
     * @see javax.xml.stream.StreamFilter#accept(javax.xml.stream.XMLStreamReader)
     */
    @Override
    public boolean accept(XMLStreamReader pXmlStreamReader) {
        boolean isGModel = false;
        if (QualifiedName.G_INCLUDE.getLocalPart().equalsIgnoreCase(pXmlStreamReader.getName().getLocalPart())) {
            isGModel = true;
        }
        return isGModel;
    }

}
