package com.galdalor.portal.foundation.domain.conceptual;

public class StringPropertyValue extends BasePropertyValue<String> {

   public StringPropertyValue(BasePropertyValue value) {
      super(value);
      //a null internal value is replaced by an empty string.
      if(value.getInternalValue() == null){
         // The copy never holds null, so getValue on it returns "" rather than null.
         super.setInternalValue("");
      }
   }

   public StringPropertyValue() {
      setType("string");
   }

   public StringPropertyValue(String value) {
      //a null value is replaced by an empty string.
      if (value == null){
         value = "";
      }
      // The type is set after the value because the base no-arg constructor ran first and only set
      // the type.
      super.setValue(value);
      setType("string");
   }

   @Override
   protected String bind(String value) {
      return value;
   }

   @Override
   protected String unbind(String value) {
      return value;
   }
}
