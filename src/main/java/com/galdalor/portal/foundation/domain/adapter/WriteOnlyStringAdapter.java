package com.galdalor.portal.foundation.domain.adapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Marshals the element as an empty string when enabled; unmarshalling
 * passes the value through unchanged.
 */
public class WriteOnlyStringAdapter extends XmlAdapter<String, String> {
    
    /**
     * JAXB creates adapters through the no-arg constructor, so that path always masks.
     */
    private boolean enabled;
    
    public WriteOnlyStringAdapter() {
        this.enabled = true;
    }
    
    public WriteOnlyStringAdapter(boolean pEnabled) {
        this.enabled = pEnabled; 
    }
    
    // Unmarshal should work as per normal behaviour
    @Override
    public String unmarshal(final String value) {
        return value;
    }

    // When enabled, output an empty string, otherwise marshal as normal (write-through mode if you like) 
    @Override
    public String marshal(final String value) {
        // Masking writes an empty element, so the real value never appears in the output.
        if(enabled)
            return "";
        else
            return value;
    }  

}
