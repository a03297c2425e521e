package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;

/**
 * A persistent CMIS property value of a repository object. The value is kept as a single string
 * (dates in the form "yyyy-MM-dd HH:mm:ss Z"); the property definition is not stored but set after
 * loading, looked up by the query name.
 */
public class PropertyDataImpl implements ContentPropertyData, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Database key. It is separate from objectId, which is what getId() returns.
   */
  private Long id;
  private String objectId;
  private String localName;
  private String displayName;
  private String queryName;
  private String value;
  private RepositoryObject objectData;
  /**
   * Not serialized, so after deserialization it is null until set again.
   * RepositoryObjectImpl.initializeProperties skips property values without a definition.
   */
  private transient PropertyDefinition<?> propertyDefinition;
  private List<CmisExtensionElement> extensions;

  public PropertyDataImpl() {
  }

  /**
   * Copies the names of a CMIS property and its first value, converted to a string.
   */
  public PropertyDataImpl(final PropertyData<?> pData) {
    this();
    this.objectId = pData.getId();
    this.localName = pData.getLocalName();
    this.displayName = pData.getDisplayName();
    this.queryName = pData.getQueryName();
    this.value = CmisMapper.convertValue(pData);
  }

  @Override
  public String getId() {
    // Returns the CMIS property id held in objectId, not the Long database id.
    return objectId;
  }

  public void setId(final String pId) {
    this.objectId = pId;
  }

  @Override
  public String getLocalName() {
    return localName;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(final String pDisplayName) {
    this.displayName = pDisplayName;
  }

  @Override
  public String getQueryName() {
    return queryName;
  }

  public void setQueryName(final String pQueryName) {
    this.queryName = pQueryName;
  }

  @Override
  public String getValue() {
    return value;
  }

  public void setValue(final String pValue) {
    this.value = pValue;
  }

  /**
   * The stored value as a one-element list, or an empty list when there is no value.
   */
  @Override
  public List<Object> getValues() {
    return value == null ? Collections.emptyList() : Collections.<Object>singletonList(value);
  }

  @Override
  public Object getFirstValue() {
    // This is always the stored string, whatever the property type. RepositoryObjectImpl builds
    // the typed values from the definition.
    return value;
  }

  @Override
  public PropertyDefinition<?> getPropertyDefinition() {
    return propertyDefinition;
  }

  public void setPropertyDefinition(final PropertyDefinition<?> pPropertyDefinition) {
    this.propertyDefinition = pPropertyDefinition;
  }

  public void setObjectData(final RepositoryObject pObjectData) {
    this.objectData = pObjectData;
  }

  @Override
  public List<CmisExtensionElement> getExtensions() {
    return extensions;
  }

  @Override
  public void setExtensions(final List<CmisExtensionElement> pExtensions) {
    this.extensions = pExtensions;
  }

  @Override
  public String toString() {
    return "PropertyDataImpl(" + objectId + "=" + value + ")";
  }
}
