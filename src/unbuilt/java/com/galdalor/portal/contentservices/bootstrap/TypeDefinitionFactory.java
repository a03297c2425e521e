/*
 * Converts one JAXB type definition into a CMIS type definition object, complete with its property
 * definitions. newInstance picks the concrete class from the base type id (document, folder or
 * relationship), then setCommonProperties copies the shared attributes and builds the property map
 * through adaptPropertyDefinition and initCommonProperties. The constructor's namespace and prefix
 * apply to every result: the prefix qualifies an unqualified type id, and the namespace becomes
 * the local namespace of the type and of each property. Every newInstance call builds fresh
 * objects from the same source definition, which is only read here.
 */
package com.galdalor.portal.contentservices.bootstrap;

import com.galdalor.portal.commons.api.content.jaxb.ChoiceType;
import com.galdalor.portal.commons.api.content.jaxb.Choices;
import com.galdalor.portal.commons.api.content.jaxb.EnumPropertyUpdateOn;
import com.galdalor.portal.commons.api.content.jaxb.Property;
import com.galdalor.portal.commons.api.content.jaxb.TypeDefinitionType;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.Cardinality;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.PropertyType;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.Updatability;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.AbstractPropertyDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.AbstractTypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.ChoiceImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.DocumentTypeDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.FolderTypeDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyDecimalDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyHtmlDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyIdDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyStringDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyUriDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.RelationshipTypeDefinitionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory to create CMIS specific type definitions from extended definitions.
 */
public class TypeDefinitionFactory {
	
	/**
	 * Local namespace written onto the type and onto every property definition.
	 */
	private final String namespace;
    /**
     * Prepended as "prefix:" to type ids that contain no colon.
     */
    private final String prefix;
    private final TypeDefinitionType typeDefinition;
	
	/**
	 * Creates the factory to create CMIS specific type definitions from extended definitions.
	 */
	public TypeDefinitionFactory(final String namespace, final String prefix, final TypeDefinitionType typeDefinition) {
		super();
		this.namespace = namespace;
        this.prefix = prefix;
		this.typeDefinition = typeDefinition;
	}

	/**
	 * 
	 * @return the new instance of type definition
	 */
	public TypeDefinition newInstance() {
		final BaseTypeId rootTypeId = this.typeDefinition.getBaseId();
        AbstractTypeDefinition result;
        // Any base id other than these three throws IllegalArgumentException; a null base id makes
        // the enum switch throw NullPointerException.
        switch (rootTypeId) {
        	case CMIS_DOCUMENT:
        		result = createDocumentDefinition();
        		break;
        	case CMIS_FOLDER:
        		// Folder and relationship types get nothing beyond the common settings.
        		result = new FolderTypeDefinitionImpl();
        		break;
        	case CMIS_RELATIONSHIP:
        		result = new RelationshipTypeDefinitionImpl();
        		break;
        	default:
        		throw new IllegalArgumentException("Wrong root type ID");
        }
        
        // Common fields are filled only after the concrete object exists, so every branch shares
        // one mapping.
        setCommonProperties(result);
        return result;
    }
	
	private void setCommonProperties(final AbstractTypeDefinition result) {
		// With prefix "ex", id "invoice" becomes "ex:invoice", while "cm:doc" is kept unchanged.
		result.setId(getCanonicalName(typeDefinition.getId()));
        result.setLocalNamespace(this.namespace);
        result.setBaseTypeId(BaseTypeId.valueOf(this.typeDefinition.getBaseId().toString()));
        result.setLocalName(this.typeDefinition.getLocalName());
        result.setDescription(this.typeDefinition.getDescription());
        result.setDisplayName(this.typeDefinition.getDisplayName());
        result.setIsControllableAcl(this.typeDefinition.isControllableACL());
        result.setIsControllablePolicy(this.typeDefinition.isControllablePolicy());
        result.setIsCreatable(this.typeDefinition.isCreatable());
        result.setIsFileable(this.typeDefinition.isFileable());
        result.setIsFulltextIndexed(this.typeDefinition.isFulltextIndexed());
        result.setIsIncludedInSupertypeQuery(this.typeDefinition.isIncludedInSupertypeQuery());
        result.setIsQueryable(this.typeDefinition.isQueryable());
        // The parent id is copied as given, without the prefix qualification applied to the type
        // id.
        result.setParentTypeId(this.typeDefinition.getParentId());
        result.setQueryName(typeDefinition.getQueryName());
        // The property map is rebuilt from the source on each call, so results share no property
        // objects.
        result.setPropertyDefinitions(getPropertyDefinitions());
	}

	private AbstractTypeDefinition createDocumentDefinition() {
		final DocumentTypeDefinitionImpl documentTypeDefinition = new DocumentTypeDefinitionImpl();
		documentTypeDefinition.setIsVersionable(this.typeDefinition.isVersionable());
        // Defaults to ALLOWED when the source leaves content stream allowance unset.
        String streamAllowed = ContentStreamAllowed.ALLOWED.value();
        if (this.typeDefinition.getContentStreamAllowed() != null) {
            streamAllowed = this.typeDefinition.getContentStreamAllowed().value();
        }
        // Converted through its string value, so the source enum and the CMIS enum must share the
        // same value strings.
        documentTypeDefinition.setContentStreamAllowed(ContentStreamAllowed.fromValue(streamAllowed));
        return documentTypeDefinition;
	}

	/**
	 * Any id already containing a colon counts as qualified.
	 */
	private String getCanonicalName(final String name) {
        return name.contains(":") ? name : String.format("%s:%s", this.prefix, name);
    }

	/**
	 * Copies the shared fields of one source property onto a CMIS property definition; T is the
	 * value type and is used only to cast choice values.
	 */
	private <T> void initCommonProperties(final AbstractPropertyDefinition<T> property, final Property definition) {
        property.setId(definition.getId());
        property.setDescription(definition.getDescription());
        property.setDisplayName(definition.getDisplayName());
        property.setIsOrderable(definition.isOrderable());
        property.setIsQueryable(definition.isQueryable());
        property.setIsRequired(definition.isRequired());
        // Falls back to the id when no local name is given, e.g. id "amount" with no local name
        // gets local name "amount".
        property.setLocalName(definition.getLocalName() == null ? definition.getId() : definition.getLocalName());

        // Mapped by string value, so the two property type enums must share value strings.
        property.setPropertyType(PropertyType.fromValue(definition.getType().value()));

        property.setQueryName(definition.getQueryName());

        // multiValued true gives MULTI; false gives SINGLE.
        property.setCardinality(definition.isMultiValued() ? Cardinality.MULTI : Cardinality.SINGLE);

        final EnumPropertyUpdateOn updateOn = definition.getUpdatable();
        // An unset updatability defaults to READWRITE.
        if (updateOn != null) {
            property.setUpdatability(Updatability.fromValue(updateOn.value()));
        } else {
            property.setUpdatability(Updatability.READWRITE);
        }

        final Choices choices = definition.getChoices();
        if (choices != null) {
            property.setIsOpenChoice(choices.isOpenChoice());

            // The ChoiceImpl only gathers values: its list is what reaches the property, and the
            // display name set on it is not carried over.
            final ChoiceImpl<T> choice = new ChoiceImpl<>();
            choice.setDisplayName(definition.getDisplayName());

            final List<T> choicesList = new ArrayList<>();
            for (ChoiceType choiceType : choices.getChoice()) {
                // The cast to T is unchecked, so a value of a mismatched type is not caught here.
                choicesList.add((T) choiceType.getValue());
            }
            choice.setChoice(choicesList);
            property.setChoices(choice.getChoice());
        }

        // Every property built here is marked as declared on this type, not inherited.
        property.setIsInherited(false);
        property.setLocalNamespace(namespace);
    }
	
	/**
	 * Chooses the concrete definition class from the source property type, then fills the shared
	 * fields; an unsupported type throws IllegalArgumentException.
	 */
	private AbstractPropertyDefinition<?> adaptPropertyDefinition(final Property property) {
        AbstractPropertyDefinition<?> result;
        switch (property.getType()) {
        	case BOOLEAN:
        		result = new PropertyBooleanDefinitionImpl();
        		break;
        	case DATETIME:
        		result = new PropertyDateTimeDefinitionImpl();
        		break;
        	case DECIMAL:
        		result = new PropertyDecimalDefinitionImpl();
        		break;
        	case HTML:
        		result = new PropertyHtmlDefinitionImpl();
        		break;
        	case ID:
        		result = new PropertyIdDefinitionImpl();
        		break;
        	case INTEGER:
        		result = new PropertyIntegerDefinitionImpl();
        		break;
        	case STRING:
        		result = new PropertyStringDefinitionImpl();
        		break;
        	case URI:
        		result = new PropertyUriDefinitionImpl();
        		break;
        	default:
        		throw new IllegalArgumentException("Unsupported property type");
        }
        initCommonProperties(result, property);
        
        return result;
    }

	/**
	 * Keyed by property id; with no properties element the map is empty, and a repeated id keeps
	 * the last definition read.
	 */
	private Map<String, PropertyDefinition<?>> getPropertyDefinitions() {
        final HashMap<String, PropertyDefinition<?>> propertiesMap = new HashMap<>();
        final TypeDefinitionType.Properties props = typeDefinition.getProperties();

        if (props != null) {
            for (Property prop : props.getProperty()) {
                final AbstractPropertyDefinition<?> propertyDefinition = adaptPropertyDefinition(prop);
                propertyDefinition.setLocalNamespace(namespace);
                propertiesMap.put(propertyDefinition.getId(), propertyDefinition);
            }
        }

        return propertiesMap;
    }

}
