/*
 * Writes a Long as its decimal text but always reads back null, so the value goes out in XML and
 * is never taken in.
 */
package com.galdalor.portal.foundation.domain.adapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ReadOnlyLongAdapter extends XmlAdapter<String, Long>{

    @Override
    public String marshal (final Long arg) throws Exception {
        return String.valueOf(arg); 
    }

    @Override
    public Long unmarshal (final String arg) throws Exception {
        return null;
    } 
    
}
