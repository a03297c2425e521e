package com.galdalor.portal.commons.search.model;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.util.ClientUtils;

public class SolrQueryPart implements Serializable {

  private static final long serialVersionUID = 8155308776559601103L;

  private SolrEntityPropertyName propertyName;
  private String propertyValue;
  private String conjunction;
  private boolean escapePropertyValue = true;

  /**
   * Internal property name and value, optional binary conjuction
   * @param pPropertyName
   * @param pPropertyValue
   */
  public SolrQueryPart(SolrEntityPropertyName pPropertyName, String pPropertyValue) {
    // Escaping defaults to on.
    this(pPropertyName, pPropertyValue, null, true);
  }

  /**
   * Internal property name and value, optional binary conjuction
   * @param pPropertyName
   * @param pPropertyValue
   * @param pConjunction - for internal use can be null
   */
  public SolrQueryPart(SolrEntityPropertyName pPropertyName, String pPropertyValue, String pConjunction) {
    this(pPropertyName, pPropertyValue, pConjunction, true);
  }
  
  public SolrQueryPart(SolrEntityPropertyName pPropertyName, String pPropertyValue, String pConjunction, boolean pEscapePropertyValue) {
    // The flag must be set before setPropertyValue, which reads it to decide whether to escape.
    escapePropertyValue = pEscapePropertyValue;

    propertyName = pPropertyName;
    setPropertyValue(pPropertyValue);
    setConjunction(pConjunction);
  }

  /**
   * Internal property name and value, optional binary conjuction
   * @param pPropertyName
   * @param pPropertyValue
   */
  public SolrQueryPart(SolrEntityPropertyName pPropertyName, SolrPropertyValue pPropertyValue) {
    this(pPropertyName, pPropertyValue, null, true);
  }

  /**
   * Internal property name and value, optional binary conjuction
   * @param pPropertyName
   * @param pPropertyValue
   * @param pConjunction - for internal use can be null
   */
  public SolrQueryPart(SolrEntityPropertyName pPropertyName, SolrPropertyValue pPropertyValue, String pConjunction) {
    this(pPropertyName, pPropertyValue, pConjunction, true);
  }
  
  /**
   * Internal property name and value, optional binary conjuction
   * @param pPropertyName
   * @param pPropertyValue
   * @param pConjunction - for internal use can be null
   */
  public SolrQueryPart(SolrEntityPropertyName pPropertyName, SolrPropertyValue pPropertyValue, String pConjunction, boolean pEscapePropertyValue) {

    propertyName = pPropertyName;
    // The value is already escaped, so the flag, set after, does not affect it; it only matters
    // for a later setPropertyValue call.
    this.propertyValue = pPropertyValue.getPropertyValue();
    setConjunction(pConjunction);
    this.escapePropertyValue = pEscapePropertyValue;
  }

  /**
   * @return the name of the query field.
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
    // Blank values are kept as given, not nulled as in SolrFilter.
    this.propertyValue = StringUtils.isNotBlank(pPropertyValue) && escapePropertyValue ? ClientUtils.escapeQueryChars(pPropertyValue) : pPropertyValue;
  }

  /**
   * @return the conjunction
   */
  public String getConjunction() {
    return conjunction;
  }

  /**
   * @param pConjunction "and", "or" or blank
   */
  public final void setConjunction(String pConjunction) {
    // Null, blank, "and" or "or" in any case pass; anything else throws.
    if (!"and".equalsIgnoreCase(pConjunction) && !"or".equalsIgnoreCase(pConjunction) && !StringUtils.isBlank(pConjunction)) {
      String message = "Conjuntion: " + pConjunction + " not supported (only and/or is allowed)";
      throw new IllegalArgumentException(message);
    }
    // Blank but non-null input is kept as blank and then skipped by toString.
    this.conjunction = pConjunction == null ? null : pConjunction.toUpperCase(Locale.getDefault());
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    if (propertyName != null && propertyName != SolrEntityPropertyName.EMPTY) {
      buffer.append(propertyName.getName()).append(':');
    }
    buffer.append(propertyValue);

    if (StringUtils.isNotBlank(conjunction)) {
      // The conjunction trails the part, so parts concatenate into e.g. "name:a AND tags:b"; the
      // last part should have none.
      buffer.append(" " + conjunction.toUpperCase(Locale.getDefault()) + " ");
    }

    return buffer.toString();
  }
}
