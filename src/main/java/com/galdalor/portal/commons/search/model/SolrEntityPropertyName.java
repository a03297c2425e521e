package com.galdalor.portal.commons.search.model;

/**
 * A list of properties of Web Content Management indexed information.<br />
 * Query SolrFields:<br />
 * {@link #ID} String: actual id<br />
 * {@link #NAME} String: actual path<br />
 * {@link #ITEM_TYPE} SolrItemType, values {@link SolrItemType}<br />
 * {@link #CONTEXT_NAME} String: context (site) name<br />
 * 
 * @see SolrEntity
 * @see SolrItemType
 */
public enum SolrEntityPropertyName {
  /**
   * EMPTY has a blank field name; SolrQueryPart omits the "field:" prefix for it, leaving a bare
   * value.
   */
  EMPTY(""), ID("id"), NAME("name"), TITLE("title"), ITEM_TYPE("itemType"), PAGE("page"), PAGE_ID("pageId"), CONTEXT_NAME("context"), REPOSITORY("repository"), CONTENT_PATH("contentPath"), REFERENCES(
      "refs"), TAGS("tags"), PROPERTIES("properties"), PUBLISH_STATE("publishState"), MODIFIED_BY("modifiedBy");

  private String name;

  SolrEntityPropertyName(String property) {
    this.name = property;
  }

  /**
   * @param string the Solr field name
   * @return the matching property, or null if none matches
   */
  public static SolrEntityPropertyName getInstance(String string) {
    // Lookup is case sensitive and returns null for no match; a null argument returns null, since
    // equals(null) is false for every entry.
    SolrEntityPropertyName instance = null;
    for (SolrEntityPropertyName propertyName : SolrEntityPropertyName.values()) {
      if (propertyName.getName().equals(string)) {
        instance = propertyName;
        break;
      }
    }
    return instance;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

}
