/*
 * Builds an OpenCMIS TypeDefinition from one unmarshalled TypeDefinitionType, using the namespace
 * and prefix given at construction. newInstance picks the concrete class from the base id, then
 * setCommonProperties copies the type-level attributes and calls getPropertyDefinitions. That
 * method turns each declared property into a typed definition through adaptPropertyDefinition,
 * which in turn fills shared fields in initCommonProperties. Each call to newInstance creates
 * fresh objects; the factory holds only its three constructor arguments.
 */
package com.galdalor.portal.contentservices.bootstrap;

import com.galdalor.portal.commons.api.content.jaxb.ChoiceType;
import com.galdalor.portal.commons.api.content.jaxb.Choices;
import com.galdalor.portal.commons.api.content.jaxb.EnumPropertyUpdateOn;
import com.galdalor.portal.commons.api.content.jaxb.Property;
import com.galdalor.portal.commons.api.content.jaxb.TypeDefinitionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AbstractPropertyDefinition;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AbstractTypeDefinition;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ChoiceImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.DocumentTypeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.FolderTypeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PolicyTypeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDecimalDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyHtmlDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyUriDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RelationshipTypeDefinitionImpl;

public class TypeDefinitionFactory {

	private final String namespace;
	private final String prefix;
	private final TypeDefinitionType typeDefinition;
	
	public TypeDefinitionFactory(String namespace, String prefix, TypeDefinitionType typeDefinition) {
		this.namespace = namespace;
		this.prefix = prefix;
		this.typeDefinition = typeDefinition;
	}
	
	public TypeDefinition newInstance() {
		// The text of getBaseId() must equal a BaseTypeId constant name exactly, such as
		// CMIS_DOCUMENT, or valueOf throws IllegalArgumentException; a null base id throws
		// NullPointerException.
		final BaseTypeId rootTypeId = BaseTypeId.valueOf(typeDefinition.getBaseId().toString());
		TypeDefinition o;
		switch(rootTypeId) {
		case CMIS_DOCUMENT:
			o = createDocumentDefinition();
			break;
		case CMIS_FOLDER:
			o = new FolderTypeDefinitionImpl();
			break;
		case CMIS_RELATIONSHIP:
			o = new RelationshipTypeDefinitionImpl();
			break;
		case CMIS_POLICY:
			o = new PolicyTypeDefinitionImpl();
			break;
		// Any base type other than the four handled above is rejected here.
		default:
			throw new IllegalArgumentException("Wrong root type ID");		
		}
		// The cast holds because every branch yields an AbstractTypeDefinition subclass; only the
		// document branch gets extra, document-specific fields.
		setCommonProperties((AbstractTypeDefinition)o);
		return o;
	}
	
	private void setCommonProperties(AbstractTypeDefinition result) {
		// The type id is made canonical through getCanonicalName, so it always carries a prefix.
		result.setId(getCanonicalName(typeDefinition.getId()));
		result.setLocalNamespace(namespace);
		result.setBaseTypeId(BaseTypeId.valueOf(typeDefinition.getBaseId().toString()));
		result.setLocalName(typeDefinition.getLocalName());
		result.setDescription(typeDefinition.getDescription());
		result.setDisplayName(typeDefinition.getDisplayName());
		result.setIsControllableAcl(typeDefinition.isControllableACL());
		result.setIsControllablePolicy(typeDefinition.isControllablePolicy());
		result.setIsCreatable(typeDefinition.isCreatable());
		result.setIsFileable(typeDefinition.isFileable());
		result.setIsFulltextIndexed(typeDefinition.isFulltextIndexed());
		result.setIsIncludedInSupertypeQuery(typeDefinition.isIncludedInSupertypeQuery());
		result.setIsQueryable(typeDefinition.isQueryable());
		// The parent id is copied as given, not passed through getCanonicalName, so it keeps
		// whatever prefix the source used.
		result.setParentTypeId(typeDefinition.getParentId());
		result.setQueryName(typeDefinition.getQueryName());
		// Property definitions are rebuilt from the source on each call, so two newInstance
		// results share no definition objects.
		result.setPropertyDefinitions(getPropertyDefinitions());
	}
	
	/**
	 * An anonymous subclass whose instance initializer sets document-only fields;
	 * contentStreamAllowed defaults to ALLOWED when the source leaves it unset, otherwise the
	 * source value string is mapped through fromValue.
	 */
	private AbstractTypeDefinition createDocumentDefinition() {
		return new DocumentTypeDefinitionImpl() {
			{
				setIsVersionable(typeDefinition.isVersionable());
				String streamAllowed = ContentStreamAllowed.ALLOWED.value();
				if(typeDefinition.getContentStreamAllowed() != null) {
					streamAllowed = typeDefinition.getContentStreamAllowed().value();
				}
				setContentStreamAllowed(ContentStreamAllowed.fromValue(streamAllowed));
			}
		};
	}

	private String getCanonicalName(String name) {
		// name must be non-null; with prefix ex, id article becomes ex:article, while my:article
		// already has a colon and is returned unchanged.
		return (!name.contains(":") ? String.format("%s:%s", prefix, name) : name);
	}
	
	/**
	 * Copies shared fields from the source Property onto a typed definition; T follows the
	 * caller's concrete definition, and the raw ArrayList used for choices is why unchecked
	 * warnings are suppressed.
	 */
	@SuppressWarnings("unchecked")
	private <T> void initCommonProperties(AbstractPropertyDefinition<T> property, Property definition) {
		property.setId(definition.getId());
		property.setDescription(definition.getDescription());
		property.setDisplayName(definition.getDisplayName());
		property.setIsOrderable(definition.isOrderable());
		property.setIsQueryable(definition.isQueryable());
		property.setIsRequired(definition.isRequired());
		// The local name falls back to the id when the source gives none.
		property.setLocalName(definition.getLocalName() == null ? definition.getId() : definition.getLocalName());
		// The source type's value string must be one that PropertyType.fromValue accepts.
		property.setPropertyType(PropertyType.fromValue(definition.getType().value()));
		property.setQueryName(definition.getQueryName());
		// Multi-valued sources become MULTI, every other source SINGLE.
		property.setCardinality(definition.isMultiValued() ? Cardinality.MULTI : Cardinality.SINGLE);
		EnumPropertyUpdateOn updateOn = definition.getUpdatable();
		// A missing updatability defaults to READWRITE.
		if (updateOn != null) {
			property.setUpdatability(Updatability.fromValue(updateOn.value()));
		} else {
			property.setUpdatability(Updatability.READWRITE);
		}
		
		//process choices
		final Choices choices = definition.getChoices();
		// Without a Choices element, neither open-choice nor choices are set on the property.
		if(choices != null) {
			property.setIsOpenChoice(choices.isOpenChoice());
			ChoiceImpl<T> choice = new ChoiceImpl<T>();
			choice.setDisplayName(definition.getDisplayName());
			// All source choice values go into one list on a single choice named after the
			// property; values red and green give one choice holding [red, green].
			choice.setChoice(new ArrayList() {
				{
					for(ChoiceType c : choices.getChoice()) {
						add(c.getValue());
					}				
				}			
			});
			// The ChoiceImpl, with its display name and values, is kept as the property's only
			// choice.
			List<Choice<T>> choiceList = new ArrayList<Choice<T>>();
			choiceList.add(choice);
			property.setChoices(choiceList);
		}
		// Each property is marked not inherited and placed in the factory namespace, whatever the
		// source says.
		property.setIsInherited(false);
		property.setLocalNamespace(namespace);
	}

	/**
	 * Picks the definition class from the property type, then fills it; a null type makes the
	 * switch throw NullPointerException, and an unlisted type throws IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	private AbstractPropertyDefinition<?> adaptPropertyDefinition(Property property) {
		AbstractPropertyDefinition<?> result = null;
		switch(property.getType()) {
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
	 * Fills the map in an anonymous HashMap initializer; an absent Properties element gives an
	 * empty map.
	 */
	private Map<String, PropertyDefinition<?>> getPropertyDefinitions() {
		return new HashMap<String, PropertyDefinition<?>>() {
			{
				final TypeDefinitionType.Properties props = typeDefinition.getProperties();
				if(props != null) {
					for(Property prop : props.getProperty()) {
						AbstractPropertyDefinition<?> propertyDefinition = adaptPropertyDefinition(prop);
						// initCommonProperties has already set this namespace, so the repeat
						// leaves the value unchanged.
						propertyDefinition.setLocalNamespace(namespace);
						// Keyed by the property id as stored, so a later property with the same id
						// replaces an earlier one.
						put(propertyDefinition.getId(), propertyDefinition);
					}
				}
			}
		};
	}
}
