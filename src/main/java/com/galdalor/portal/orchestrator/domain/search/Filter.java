package com.galdalor.portal.orchestrator.domain.search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of a filter to be applied to a search query.
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(Filter.class);

    public enum FilterType {
        STRING, DATE
    }

    private String name;
    private String value;
    private FilterType type;

    // Will hold a type specific representation, e.g. a Date object for type DATE.
    private Object parsedValue;

    public Filter() {
    }

    /**
     * Constructor.
     *
     * @param name  the search result field name to apply the filter on
     * @param value the filter value
     * @param type  the filter type
     */
    public Filter(String name, String value, FilterType type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /**
     * Sets the name of the search result field to apply the filter on.
     *
     * @param pName the search result field name to apply the filter on
     */
    public void setName(String pName) {
        this.name = pName;
    }

    /**
     * Gets the normalised name of the search result field to apply the filter on.
     *
     * @return the normalised name of the search result field to apply the filter on
     */
    @XmlAttribute(name = "name")
    public String getName() {
        // Trimmed and lower-cased on every read, so " Title " and "title" address the same field;
        // the raw name stays stored for setName.
        return name == null ? null : name.trim().toLowerCase();
    }

    /**
     * Sets the filter value.
     *
     * @param pValue the filter value
     */
    public void setValue(String pValue) {
        this.value = pValue;
    }

    /**
     * Gets the filter value.
     *
     * @return the filter value
     */
    @XmlValue
    public String getValue() {
        return value;
    }

    /**
     * Sets the filter type.
     *
     * @param pType the filter type
     */
    public void setType(FilterType pType) {
        this.type = pType;
    }

    /**
     * Gets the filter type.
     *
     * @return the filter type
     */
    @XmlAttribute(name = "type")
    public FilterType getType() {
        // An unset type reads as STRING, so isValid and the JAXB "type" attribute never see null.
        return type == null ? FilterType.STRING : type;
    }

    /**
     * Gets the parsed filter value.
     *
     * @return the parsed filter value
     */
    // Hide when using JAXB
    @XmlTransient
    public Object getParsedValue() {
        return parsedValue;
    }

    /**
     * Determines if this filter is valid, i.e. the underlying filter value can be properly parsed.
     *
     * @return true if valid, else false
     */
    public boolean isValid() {
        // A null value is rejected before any parsing, whatever the type, so getParsedValue stays
        // null for such a filter.
        if (getValue() == null) {
            LOGGER.warn("Filter '{}' has a 'null' value. Filter is not applicable", getName());
            return false;
        }

        boolean isValid = true;

        // Cache parsedValue for later lookups
        if (parsedValue == null) {
            // Value has not been parsed yet; determine validity
            switch (getType()) {
                case DATE:
                    // An unparseable or empty date leaves parsedValue null, so a later call tries
                    // again and logs the warning again.
                    Date date = fromSimpleDateFormat(getValue());
                    if (date != null) {
                        // Valid date
                        parsedValue = date;
                        isValid = true;
                    } else {
                        LOGGER.warn("Filter '{}' will not be applied as its value '{}' could not be parsed as a date",
                                getName(), getValue());
                        isValid = false;
                    }
                    break;
                // STRING filters need no parsing and are always valid once the value is non-null,
                // including an empty string.
                default:
                    break;
            }
        }

        return isValid;
    }

    /**
     * Parses a string representing a simple date (i.e. yyyyMMdd) into a Date object.
     *
     * @param simpleDateValue the simple date to parse
     * @return the Date object if the simple date String was valid, else null
     */
    private Date fromSimpleDateFormat(String simpleDateValue) {
        Date result = null;
        // Empty and null input return null without logging, which isValid treats as an invalid
        // date.
        if (StringUtils.isNotEmpty(simpleDateValue)) {
            // A new formatter per call, since SimpleDateFormat is not thread-safe; it uses the
            // default time zone, so the Date is local midnight.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            // Non-lenient parsing rejects out-of-range fields, so "20230231" fails instead of
            // rolling over into March.
            format.setLenient(false);
            try {
                // parse(String) reads only a leading match, so trailing text after eight digits is
                // still accepted.
                result = format.parse(simpleDateValue);
            } catch (ParseException e) {
                LOGGER.error("Could not parse value '{}' of filter '{}' as simple date value", simpleDateValue,
                        getName());
            }
        }
        return result;
    }
}
