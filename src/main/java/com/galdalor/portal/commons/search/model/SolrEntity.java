/*
 * Models one indexed search document on two sides: SolrJ binds Solr fields through the @Field
 * annotations, some on fields and some on setters, while JAXB marshals it through its getters. The
 * no-argument constructor creates the links, tags and properties collections, and their setters
 * replace them with copies, so a null argument throws instead of clearing. Identity rests on id
 * alone, both for equals and hashCode and so in sets and maps.
 */
package com.galdalor.portal.commons.search.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.solr.client.solrj.beans.Field;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class SolrEntity implements Serializable {

  private static final long serialVersionUID = 4191804322015290296L;

  @Field("id")
  private String id;

  @Field("name")
  private String name;

  @Field("title")
  private String title;

  private SolrItemType itemType;

  @Field("page")
  private String page;

  @Field("pageId")
  private String pageId;

  @Field("context")
  private String contextName;

  @Field("repository")
  private String repositoryId;

  @Field("contentPath")
  private String contentPath;

  @Field("modifiedBy")
  private String modifiedBy;

  @Field("publishState")
  private String publishState;

  /**
   * Filled by SolrJ from the refs field through setLinks; it is kept as a list, so repeated links
   * are preserved.
   */
  private List<String> links;

  private Set<String> tags;

  private Set<String> properties;

  public SolrEntity() {
    links = new ArrayList<String>();
    tags = new HashSet<String>();
    properties = new HashSet<String>();
  }

  public SolrEntity(String id) {
    this();
    this.id = id;
  }

  @XmlElement(name = "uuid")
  public String getId() {
    return id;
  }

  public void setId(String pId) {
    id = pId;
  }

  public String getName() {
    return name;
  }

  public void setName(String pName) {
    name = pName;
  }

  @XmlElement(name = "title")
  public String getTitle() {
    return this.title;
  }

  public void setTitle(String value) {
    this.title = value;
  }

  public List<String> getLinks() {
    return links;
  }

  /**
   * Collapses duplicates into a fresh set: links [a, a, b] give {a, b}, while getLinksCount still
   * reports 3.
   */
  public Set<String> getUniqueLinks() {
    return new HashSet<String>(links);
  }

  @XmlElement(name = "refLinksCount")
  public Integer getLinksCount() {
    return links.size();
  }

  /**
   * Copies the given collection, so later changes to the caller's collection do not reach this
   * entity.
   */
  @Field("refs")
  public void setLinks(Collection<String> pLinks) {
    links = new ArrayList<String>(pLinks);
  }

  public void addLink(String link) {
    links.add(link);
  }

  /**
   * Removes only the first equal entry, so links [a, b, a] become [b, a].
   */
  public void removeLink(String link) {
    links.remove(link);
  }

  /**
   * Removes every equal entry, so [a, b, a] becomes [b].
   */
  public void removeAllLink(String link) {
    links.removeAll(Arrays.asList(link));
  }

  public String getContextName() {
    return contextName;
  }

  public void setContextName(String pContextName) {
    contextName = pContextName;
  }

  public String getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(String pModifiedBy) {
    modifiedBy = pModifiedBy;
  }

  public String getPublishState() {
    return publishState;
  }

  public void setPublishState(String pPublishState) {
    publishState = pPublishState;
  }

  public String getPage() {
    return page;
  }

  public void setPage(String pPage) {
    page = pPage;
  }

  public String getPageId() {
    return pageId;
  }

  public void setPageId(String pPageId) {
    pageId = pPageId;
  }

  public SolrItemType getSolrItemType() {
    return itemType;
  }

  /**
   * The text form of the type, as stored in Solr; it is null when no type or an unknown type was
   * set.
   */
  public String getItemType() {
    return itemType == null ? null : itemType.getName();
  }

  /**
   * Unknown strings give a null type, because SolrItemType.getInstance returns null when no name
   * matches.
   */
  @Field("itemType")
  public void setItemType(String pItemType) {
    itemType = SolrItemType.getInstance(pItemType);
  }

  public void setItemType(SolrItemType pItemType) {
    itemType = pItemType;
  }

  public Set<String> getTags() {
    return tags;
  }

  public void addTag(String tag) {
    this.tags.add(tag);
  }

  public void addTags(Collection<String> pTags) {
    this.tags.addAll(pTags);
  }

  public void removeTag(String tag) {
    this.tags.remove(tag);
  }

  /**
   * Copying into a HashSet drops duplicate tags coming from Solr.
   */
  @Field("tags")
  public void setTags(Collection<String> pTags) {
    tags = new HashSet<String>(pTags);
  }

  public Set<String> getProperties() {
    return properties;
  }

  public void addProperty(String property) {
    this.properties.add(property);
  }

  public void addProperties(Collection<String> pProperties) {
    this.properties.addAll(pProperties);
  }

  public void removeProperty(String property) {
    this.properties.remove(property);
  }

  @Field("properties")
  public void setProperties(Collection<String> pProperties) {
    properties = new HashSet<String>(pProperties);
  }

  /**
   * @return the repository id
   */
  public String getRepositoryId() {
    return this.repositoryId;
  }

  /**
   * @param repositoryId the repository id to set
   */
  public void setRepositoryId(String repositoryId) {
    this.repositoryId = repositoryId;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // Comparing exact classes keeps a subclass instance from ever equalling a plain SolrEntity,
    // which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    SolrEntity that = (SolrEntity) o;

    // Only id is compared, so two entities with null ids are equal whatever their other fields
    // hold.
    if (id != null ? !id.equals(that.id) : that.id != null) {
      return false;
    }

    return true;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Matches equals by hashing only id, with 0 for a null id.
    return id != null ? id.hashCode() : 0;
  }

  /**
   * @return the contentPath
   */
  public String getContentPath() {
    return this.contentPath;
  }

  /**
   * @param pContentPath the contentPath to set
   */
  public void setContentPath(String pContentPath) {
    this.contentPath = pContentPath;
  }

}
