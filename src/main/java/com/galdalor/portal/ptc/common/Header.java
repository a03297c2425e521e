package com.galdalor.portal.ptc.common;

import com.galdalor.portal.ptc.utils.HeaderUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a single HTTP header and its value.
 */
public class Header implements Serializable, Cloneable {
   private String name;
   private List<String> values = new ArrayList<String>();

   public Header() {
   }

   public Header(String headerName, String headerValue) {
      setName(headerName);
      addValue(headerValue);
   }

    public Header(String headerName, List<String> headerValues) {
        setName(headerName);
        setValue(headerValues);
    }

    @Override
    public Header clone() throws CloneNotSupportedException {
        // super.clone() shares the values list, so it is rebuilt here; otherwise adding to the
        // clone would also change the original.
        Header header = (Header) super.clone();
        header.setName(name);
        // setValue copies into a new list and sanitizes each entry again.
        header.setValue(values);
        return header;
    }

    /**
    * Returns the name of this header.
    *
    * @return the name of this header
    */
    public String getName() {
       return name;
    }

   /**
    * Sets the name of this header.
    *
    * @param headerName the name of this header
    */
   public final void setName(String headerName) {
      // The name is passed through HeaderUtils.sanitize, so getName may differ from the string
      // given.
      name = HeaderUtils.sanitize(headerName);
   }

    /**
     * Returns the first value of this header.
     *
     * @return the first value of this header or null if there isn't one.
     * @see #getValues()
     * @see #setValue(java.util.List)
     */
    public String getValue() {
       if (values.size() > 0) {
          return values.get(0);
       } else {
          return null;
       }
    }

    /**
	 * @return the values
	 */
	public List<String> getValues() {
		// Returns the internal list, so callers' changes to it bypass sanitizing.
		return values;
	}

	/**
    * Adds a value for this header.
    *
    * @param value the value for this header
    */
    public final void addValue(String value) {
        values.add(HeaderUtils.sanitize(value));
    }

    /**
     * Sets the values for this header.
     *
     * @param headerValues the value for this header
     */
    public final void setValue(List<String> headerValues) {
        // Null clears the values instead of failing.
        if (headerValues == null) {
            values = new ArrayList<String>();
        } else {
            // The caller's list is copied, not kept, so later changes to it do not reach this
            // header.
            values = new ArrayList<String>(headerValues.size());
            for (String value : headerValues) {
                addValue(value);
            }
        }
    }

    public void removeValue(String value) {
        // Removes the first equal entry only. The argument is not sanitized, so it must match the
        // stored form.
        values.remove(value);
    }

   @Override
   public String toString() {
      return "Header{" +
              "name='" + name + '\'' +
              ", values=" + values +
              '}';
   }
}
