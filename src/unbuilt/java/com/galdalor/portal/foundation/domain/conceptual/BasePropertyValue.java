package com.galdalor.portal.foundation.domain.conceptual;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * Only the string form is mapped: the internal value as element text and the type as an attribute;
 * the typed value is left out.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class BasePropertyValue<T> implements Serializable,Visitable {
   /**
    * Shared instances; callers that change them through setValue or setType change every user of
    * the constant.
    */
   public static final BooleanPropertyValue BOOLEAN_TRUE = new BooleanPropertyValue(Boolean.TRUE);
   public static final BooleanPropertyValue BOOLEAN_FALSE = new BooleanPropertyValue(Boolean.FALSE);

   private String internalValue; //The value as it is persisted.
   private String type; //the conceptual type

   /**
    * Constructor that sets the type to string.
    */
   protected BasePropertyValue() {
      this.type = "string";
   }

   /**
    * The type stays null here; subclasses must set it themselves.
    */
   protected BasePropertyValue(T value) {
      setValue(value);
   }

   /**
    * Copy constructor
    * @param value
    */
   protected BasePropertyValue(BasePropertyValue value){
      setInternalValue(value.getInternalValue());
      setType (value.getType());
   }

   /**
    * Converts the internal String value (persisted) to a conceptual value (string, boolean, int, long).
    * Subclasses may override this when other datatypes then the String type are required.
    */
   protected T bind(String value) {
      // The default is an unchecked cast; subclasses whose T is not String must override both bind
      // and unbind, or callers get ClassCastException.
      return (T) value;
   }

   /**
    * The conceptual value. bind is called to convert the strinng value to a conceptual value.
    * @return
    */
   public T getValue() {
      // Conversion runs on every call; nothing is cached.
      return bind(internalValue);
   }

   /**
    * The value as it is persisted
    * @return
    */
   public String getInternalValue() {
      return internalValue;
   }

   @XmlValue
   protected void setInternalValue(String pInternalValue) {
      this.internalValue = pInternalValue;
   }

   /**
    * Converts the conceptual value to a String so it can be persisted.
    * @param pValue
    */
   @XmlTransient
   public void setValue(T pValue) {
      this.internalValue = unbind(pValue);
   }

   /**
    * Converts the value to its internal value representation, which is the string represention.
    * Subclasses may override this when other datatypes then the String type are required.
    * @param value
    */
   protected String unbind(T value) {
      return (String) value;
   }

   /**
    * The conceptual type. This can be one of [string, boolean, int, long]
    * @return
    */
   public String getType() {
      return type;
   }

   @XmlAttribute
   public void setType(String pType) {
      this.type = pType;
   }

   @Override
   public void visit(Visitor visitor){
      visitor.visit(this);
   }

   @Override
   public String toString() {
      // Returns the persisted string, which may be null.
      return this.internalValue;
   }
}
