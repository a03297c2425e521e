package com.galdalor.portal.foundation.domain.conceptual;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * JAXB binds through the getter and setter pairs, so the raw string is written as element text and
 * the type as an attribute.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class BasePropertyValue<T> implements Serializable, Visitable {

	/**
	 * Shared instances; any caller changing their value through setValue changes it for every
	 * user.
	 */
	public static final BooleanPropertyValue BOOLEAN_TRUE = new BooleanPropertyValue(Boolean.TRUE);
	public static final BooleanPropertyValue BOOLEAN_FALSE = new BooleanPropertyValue(Boolean.FALSE);
	
    private String internalValue;
    private String type;

	/**
	 * Used by JAXB and subclasses; internalValue stays null here until a value is set.
	 */
	protected BasePropertyValue() {
		this.type = "string";
	}

	/**
	 * The type is left null here, so subclasses set it after calling this constructor.
	 */
	protected BasePropertyValue(T value) {
		setValue(value);
	}

	/**
	 * Copies the string form, turning a null internal value into an empty string, and copies the
	 * type as is.
	 */
	protected BasePropertyValue(BasePropertyValue value) {
		this.setInternalValue(value.getInternalValue());
		this.setType(value.getType());
	}

	/**
	 * Convert the string represent this value into an instance of type T
	 * 
	 * @param value
	 *            String representing this value
	 * @return Correctly typed object representing the value
	 */
	protected T bind(String value) {
		// The unchecked cast fits only when T is String; other types must override bind and unbind
		// together.
		return (T) value;
	}

	/**
	 * Convert this value into an instance of type T
	 * @return Instance of this value correctly typed
	 */
	public T getValue() {
		return bind(internalValue);
	}

	/**
	 * Returns the internal representation of this property value
	 * @return A string representing this value
	 */
	public String getInternalValue() {
		// An unset value reads as an empty string, while getValue and toString still see null.
		return internalValue == null ? "" : this.internalValue;
	}

	/**
	 * Sets the internal representation of this property value
	 * @see BasePropertyValue#unbind(Object)
	 * @param value A string representing this value
	 */
	@XmlValue
	protected void setInternalValue(String value) {
		this.internalValue = value;
	}

	/**
	 * Sets this value by correctly converting the value into an internal
	 * representation
	 * @see BasePropertyValue#unbind(Object)
	 * @param value Instance of this value correctly typed
	 */
	@XmlTransient
	public void setValue(T value) {
		this.internalValue = unbind(value);
	}

	/**
	 * Convert an instance of type T to an internal representation
	 * @param value Instance of this value correctly typed
	 * @return A string representing this value
	 */
	protected String unbind(T value) {
		return (String) value;
	}
	
	
	public String getType() {
		return type;
	}

	@XmlAttribute
	public void setType(String type) {
		this.type = type;
	}
	
    @Override
    public void visit(Visitor visitor) {
        visitor.visit(this);
    }
    
    @Override
    public String toString() {
    	// Returns null when no value has been set, unlike getInternalValue.
    	return internalValue;
    }	
}
