/*
 * Extends the document type definition with a navigable type tree through parent and children
 * links, and with lookup of property definitions, either all content properties or a single one by
 * id. It redeclares the content-stream and versionable accessors of its parent interface.
 */
package com.galdalor.portal.contentservices.model;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.ContentStreamAllowed;

import java.util.Collection;

public interface ObjectTypeDefinition extends DocumentTypeDefinition {

    Collection<ObjectTypeDefinition> getChildren();

    ObjectTypeDefinition getParent();

    @Override
    ContentStreamAllowed getContentStreamAllowed();

    Collection<PropertyDefinition> getContentPropertyDefinitions();

    PropertyDefinition getPropertyDefinitionById(String id);

    /**
     * @return whether the object can be versioned or not.
     */
    @Override
    Boolean isVersionable();
}
