/*
 * Holds one content item property as its id, a string value and a type name, bound to XML through
 * its fields; only the value can change after construction, through overrideValue.
 */
package com.galdalor.portal.contentservices.importexport.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ContentItemProperty {

  private String propertyId;
  private String value;
  private String propertyType;

  /**
   * JAXB needs this no-argument constructor; it leaves every field null.
   */
  public ContentItemProperty() {
  }

  /**
   * Construct Content Item Property
   */
  public ContentItemProperty(final String propertyId, final String value, final String propertyType) {

    this.propertyId = propertyId;
    this.value = value;
    this.propertyType = propertyType;
  }

  /**
   * @return the propertyId
   */
  public String getPropertyId() {

    return this.propertyId;
  }

  /**
   * @return the value
   */
  public String getValue() {

    return this.value;
  }

  /**
   * Replace the ContentItemProperty value
   */
  public void overrideValue(final String overridingValue) {
    // Any value, null included, is stored as given.
    final String overridenValue = overridingValue;
    this.value = overridenValue;
  }

  public String getPropertyType() {

    return this.propertyType;
  }

}
