/*
 * StAX stream filter that accepts an event when its element local name, lowercased, is in
 * HEADER_RESOURCE_QNAMES, so that set must hold lowercase names for any match.
 */
package com.galdalor.portal.foundation.commons.parser.filter;

import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;

public class HeaderResourceFilter implements StreamFilter {

    /* (non-Javadoc)
     * @see javax.xml.stream.StreamFilter#accept(javax.xml.stream.XMLStreamReader)
     */
    @Override
    public boolean accept(XMLStreamReader pXmlStreamReader) {
        return QualifiedName.HEADER_RESOURCE_QNAMES.contains(pXmlStreamReader.getName().getLocalPart().toLowerCase());
    }

}
