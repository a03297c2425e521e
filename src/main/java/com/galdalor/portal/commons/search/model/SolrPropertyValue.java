/*
 * Builds one escaped Solr value, or a parenthesized group of escaped values joined by AND or OR,
 * which SolrFilter and SolrQueryPart take as a ready value.
 */
package com.galdalor.portal.commons.search.model;

import java.io.Serializable;
import java.util.Locale;

import org.apache.solr.client.solrj.util.ClientUtils;

public class SolrPropertyValue implements Serializable {

  private static final long serialVersionUID = -606533898569247637L;
  private String propertyValue;

  /**
   * A single value is escaped and the conjunction is ignored. Two or more values need and or or in
   * any case, so (or, a, b) yields (a OR b) and a null conjunction throws. An empty array passes
   * the check and yields ().
   */
  public SolrPropertyValue(String conjunction, String... values) {
    if (values == null) {
      throw new IllegalArgumentException("Min 1 value is mandatory");
    }
    if (values.length == 1) {
      propertyValue = ClientUtils.escapeQueryChars(values[0]);
    } else if (!"and".equalsIgnoreCase(conjunction) && !"or".equalsIgnoreCase(conjunction)) {
      String message = "Conjuntion: " + conjunction + " not supported (only and/or is allowed)";
      throw new IllegalArgumentException(message);
    } else {
      StringBuffer buffer = new StringBuffer("(");
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          buffer.append(" " + conjunction.toUpperCase(Locale.getDefault()) + " ");
        }
        buffer.append(ClientUtils.escapeQueryChars(values[i]));
      }
      buffer.append(')');

      propertyValue = buffer.toString();
    }

  }

  public String getPropertyValue() {
    return propertyValue;
  }

}
