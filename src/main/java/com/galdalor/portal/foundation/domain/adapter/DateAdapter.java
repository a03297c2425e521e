/*
 * Converts dates to and from text in the day-month-year, 24-hour pattern held in FORMAT, using the
 * JVM default time zone.
 */
package com.galdalor.portal.foundation.domain.adapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateAdapter extends XmlAdapter<String, Date>{

    public static final String FORMAT = "dd-MM-yyyy HH:mm:ss";
    
    @Override
    public Date unmarshal(String pString) throws ParseException {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(FORMAT).parse(pString); 
    }

    @Override
    public String marshal(Date pDate) {
        return new SimpleDateFormat(FORMAT).format(pDate);
    }

}
