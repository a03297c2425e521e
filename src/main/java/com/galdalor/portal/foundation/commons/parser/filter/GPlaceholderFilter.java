/*
 * StAX stream filter that accepts an event only when its element local name equals that of
 * QualifiedName.G_PLACEHOLDER, ignoring case; namespace and prefix are not compared.
 */
package com.galdalor.portal.foundation.commons.parser.filter;

import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;

public class GPlaceholderFilter implements StreamFilter {

    /* (non-Javadoc)
     * @see javax.xml.stream.StreamFilter#accept(javax.xml.stream.XMLStreamReader)
     */
    @Override
    public boolean accept(XMLStreamReader pXmlStreamReader) {
        boolean isGPlaceholder = false;
        if (QualifiedName.G_PLACEHOLDER.getLocalPart().equalsIgnoreCase(pXmlStreamReader.getName().getLocalPart())) {
            isGPlaceholder = true;
        }
        return isGPlaceholder;
    }

}
