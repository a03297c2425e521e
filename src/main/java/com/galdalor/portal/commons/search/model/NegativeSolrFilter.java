/*
 * A SolrFilter whose text form is negated; the constructors only delegate, so values are stored
 * and escaped exactly as in SolrFilter.
 */
package com.galdalor.portal.commons.search.model;

public class NegativeSolrFilter extends SolrFilter {

  private static final long serialVersionUID = -2785577101106305352L;

  public NegativeSolrFilter(SolrEntityPropertyName pPropertyName, String pPropertyValue) {
    super(pPropertyName, pPropertyValue);
  }

  public NegativeSolrFilter(SolrEntityPropertyName pPropertyName, SolrPropertyValue pPropertyValue) {
    super(pPropertyName, pPropertyValue);
  }

  /**
   * Prefixes the parent form, so id:abc becomes !id:abc.
   */
  @Override
  public String toString() {
    return "!" + super.toString();
  }

}
