/*
 * Tests element names against SELF_CLOSING_QNAMES, either for the current event of a StAX reader
 * or for a bare QName. Both forms lowercase the local part first, so the set must hold lowercase
 * names for any match.
 */
package com.galdalor.portal.foundation.commons.parser.filter;

import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;

import javax.xml.namespace.QName;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;

public class SelfClosingTagsFilter implements StreamFilter {

	/* (non-Javadoc)
	 * @see javax.xml.stream.StreamFilter#accept(javax.xml.stream.XMLStreamReader)
	 */
	@Override
	public boolean accept(XMLStreamReader pXmlStreamReader) {
		return QualifiedName.SELF_CLOSING_QNAMES.contains(pXmlStreamReader.getName().getLocalPart().toLowerCase());
	}
	
	/**
	 * Lets the same check run on a name held outside a filtered reader.
	 */
	public boolean accept(QName qName) {
		return QualifiedName.SELF_CLOSING_QNAMES.contains(qName.getLocalPart().toLowerCase());
	}

}
