/*
 * Replaces a generic BasePropertyValue read from XML with a typed subclass chosen by its type
 * text; writing passes values through unchanged.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.BooleanPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.DoublePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.LongPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.StringArrayPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PropertyValueAdapter extends XmlAdapter<BasePropertyValue, BasePropertyValue> {

    @Override
    public BasePropertyValue unmarshal(BasePropertyValue pPropertyValue) throws Exception {

        if("double".equals(pPropertyValue.getType())) {
            // For the numeric and string cases the raw value is cast to String; Double.valueOf and
            // Long.valueOf throw NumberFormatException on text they cannot parse.
            return new DoublePropertyValue( Double.valueOf( (String) pPropertyValue.getValue() ) );
        } else if("boolean".equals(pPropertyValue.getType())) {
            // Boolean.valueOf gives true only for "true" in any letter case, and false for
            // anything else, including null.
            return new BooleanPropertyValue( Boolean.valueOf( (String) pPropertyValue.getValue() ) );
        } else if("long".equals(pPropertyValue.getType())) {
            return new LongPropertyValue( Long.valueOf( (String) pPropertyValue.getValue() ) );
        } else if("stringArray".equals(pPropertyValue.getType())) {
            // split takes a regex, so the pipe is escaped; "a|b|c" gives three elements, and
            // trailing empty parts are dropped, so "a|b|" gives two.
            return new StringArrayPropertyValue( pPropertyValue.getInternalValue().split("\\|") );
        } else if("string".equals(pPropertyValue.getType())) {
            return new StringPropertyValue( (String) pPropertyValue.getValue() );
        } else {
            // Any unrecognized type, including a null type, is returned as read.
            return pPropertyValue;
        }

    }

    @Override
    public BasePropertyValue marshal(BasePropertyValue pPropertyValue) throws Exception {
        return pPropertyValue;
    }

}
