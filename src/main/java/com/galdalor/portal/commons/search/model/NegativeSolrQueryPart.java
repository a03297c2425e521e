/*
 * A SolrQueryPart that renders negated; each constructor passes its arguments unchanged to the
 * matching parent constructor, so the conjunction check and the escape flag behave exactly as in
 * SolrQueryPart.
 */
package com.galdalor.portal.commons.search.model;

public class NegativeSolrQueryPart extends SolrQueryPart {

  private static final long serialVersionUID = 2029357525229592104L;

  public NegativeSolrQueryPart(SolrEntityPropertyName pPropertyName, String pPropertyValue) {
    super(pPropertyName, pPropertyValue);
  }

  public NegativeSolrQueryPart(SolrEntityPropertyName pPropertyName, String pPropertyValue, String pConjunction) {
    super(pPropertyName, pPropertyValue, pConjunction);
  }

  public NegativeSolrQueryPart(SolrEntityPropertyName pPropertyName, String pPropertyValue, String pConjunction, boolean pEscapePropertyValue) {
    super(pPropertyName, pPropertyValue, pConjunction, pEscapePropertyValue);
  }

  public NegativeSolrQueryPart(SolrEntityPropertyName pPropertyName, SolrPropertyValue pPropertyValue) {
    super(pPropertyName, pPropertyValue);
  }

  public NegativeSolrQueryPart(SolrEntityPropertyName pPropertyName, SolrPropertyValue pPropertyValue, String pConjunction) {
    super(pPropertyName, pPropertyValue, pConjunction);
  }

  public NegativeSolrQueryPart(SolrEntityPropertyName pPropertyName, SolrPropertyValue pPropertyValue, String pConjunction, boolean pEscapePropertyValue) {
    super(pPropertyName, pPropertyValue, pConjunction, pEscapePropertyValue);
  }

  /**
   * The ! goes before the whole parent text, including any trailing conjunction: a tags part with
   * value news and conjunction and renders as !tags:news AND followed by a space.
   */
  @Override
  public String toString() {
    return "!" + super.toString();
  }

}
