/*
 * Maps each item type to the text kept in the itemType Solr field, and getInstance turns that text
 * back into a constant.
 */
package com.galdalor.portal.commons.search.model;

/**
 * Types of items indexed in Solr, stored in the itemType field.
 * 
 * @see SolrEntity
 * @see SolrEntityPropertyName
 */
public enum SolrItemType {
  MASTER_PAGE("masterPage"), PAGE("page"), LINK("link"), ALIAS("alias"), STATE_LINK("state"), REDIRECT(
      "redirect"), MENU_HEADER("menuHeader"), TARGETING_LINK(
      "targeting"), EXTERNAL_LINK("externalLink"), CONTENT("content");

  private String name;

  SolrItemType(String type) {
    this.name = type;
  }

  /**
   * Scans the constants in order and returns the first exact, case-sensitive match, so
   * externalLink gives EXTERNAL_LINK while ExternalLink or null give null.
   */
  public static SolrItemType getInstance(String string) {
    SolrItemType instance = null;
    for (SolrItemType itemType : SolrItemType.values()) {
      if (itemType.getName().equals(string)) {
        instance = itemType;
        break;
      }
    }
    return instance;
  }

  public String getName() {
    return name;
  }

}
