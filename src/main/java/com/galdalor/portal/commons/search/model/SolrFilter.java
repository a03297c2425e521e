/*
 * Holds one Solr filter as a field name and a value and renders it as name:value text. Values
 * given as strings are escaped here, while a SolrPropertyValue arrives already escaped by its own
 * constructor.
 */
package com.galdalor.portal.commons.search.model;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.util.ClientUtils;

public class SolrFilter implements Serializable {

  private static final long serialVersionUID = -7410842946544063348L;

  private SolrEntityPropertyName propertyName;
  private String propertyValue;

  public SolrFilter(SolrEntityPropertyName pPropertyName, String pPropertyValue) {
    propertyName = pPropertyName;
    // Goes through the setter so that string values get the blank check and escaping.
    setPropertyValue(pPropertyValue);
  }

  public SolrFilter(SolrEntityPropertyName pPropertyName, SolrPropertyValue pPropertyValue) {
    propertyName = pPropertyName;
    propertyValue = pPropertyValue.getPropertyValue();
  }

  /**
   * @return the name of the filter field.
   */
  public String getPropertyName() {
    String name = null;
    if (propertyName != null) {
      name = propertyName.getName();
    }
    return name;
  }

  public void setPropertyName(SolrEntityPropertyName pPropertyName) {
    propertyName = pPropertyName;
  }

  /**
   * @return the propertyValue
   */
  public String getPropertyValue() {
    return propertyValue;
  }

  /**
   * @param pPropertyValue the propertyValue to set
   */
  public final void setPropertyValue(String pPropertyValue) {
    // Blank input is stored as null rather than escaped; because the method is final, a subclass
    // cannot override it while the constructor calls it.
    this.propertyValue = StringUtils.isNotBlank(pPropertyValue) ? ClientUtils.escapeQueryChars(pPropertyValue) : null;
  }

  /**
   * The name: prefix is written only when a property name is set; otherwise the value stands
   * alone.
   */
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    if (propertyName != null) {
      buffer.append(propertyName.getName()).append(':');
    }
    buffer.append(propertyValue);

    return buffer.toString();
  }

}
