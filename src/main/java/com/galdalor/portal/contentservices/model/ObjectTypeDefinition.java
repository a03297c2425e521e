/*
 * Describes a CMIS object type that also serves as a document type, linked to its parent and child
 * types so the types form a tree.
 */
package com.galdalor.portal.contentservices.model;

import java.util.Collection;

import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;

/**
 * Interface to represent a cmis type definition object.
 */
public interface ObjectTypeDefinition extends TypeDefinition, DocumentTypeDefinition {

  Collection<ObjectTypeDefinition> getChildren();

  ObjectTypeDefinition getParent();

  ContentStreamAllowed getContentStreamAllowed();

  Collection<PropertyDefinition> getContentPropertyDefinitions();

  PropertyDefinition getPropertyDefinitionById(String propIdentifier);

  /**
   * Returns a boxed Boolean, so a null result throws NullPointerException when it is unboxed in a
   * condition.
   */
  Boolean isVersionable();
}
