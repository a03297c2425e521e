/*
 * Static helpers that move property values between CMIS-style maps of PropertyData, keyed by
 * property id, and stored ContentPropertyData maps, whose values are always written as strings
 * through PropertyDataImpl.setValue. convertValue is the common step that turns a typed first
 * value into that string, and setPropertyValues and setDefaultPropertyValue go through it. Writes
 * into a ContentPropertyData map only change keys that are already present; none adds a key there.
 * The same class also holds the version and deletion checks on RepositoryObject, where
 * assertCanDelete runs the lock, publish-state and relationship checks in that order and throws on
 * the first failure.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper;

import com.galdalor.portal.commons.api.content.exceptions.ContentItemCannotBeDeletedException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.PropertyIds;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyId;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.PublishStates;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.DomainObjectFactory;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDataImpl;
import com.galdalor.portal.contentservices.repository.service.ContentServiceException;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

public class CmisMapper {
   private static final Logger LOGGER = LoggerFactory.getLogger(CmisMapper.class);
   private static final String DEFAULT_USER = "system";

   /**
    * The private constructor means the class is used only through its static methods.
    */
   private CmisMapper() {
   }

   /**
    * Indexes definitions by id into a new mutable map; if two definitions share an id, the later
    * one wins, and a null or empty collection gives an empty map.
    */
   public static Map<String, PropertyDefinition> getPropertyDefinitions(Collection<PropertyDefinition> defs) {
      Map<String, PropertyDefinition> definitionMap = new HashMap<>();
      if (defs != null && !defs.isEmpty()) {
         for(PropertyDefinition definition : defs) {
            definitionMap.put(definition.getId(), definition);
         }
      }

      return definitionMap;
   }

   /**
    * Fills the audit properties only where the key already exists and its value is null or empty,
    * so an existing creator or change token survives; a null or empty map is left untouched.
    */
   public static void setCommonPropertyValues(Map<String, ContentPropertyData> propMap) {
      if (propMap != null && propMap.size() > 0) {
         setDefaultPropertyValue(propMap, "cmis:createdBy", retrieveUsernameFromContextOrDefault());
         setDefaultPropertyValue(propMap, "cmis:creationDate", DomainObjectFactory.getCurrentDateTime());
         setDefaultPropertyValue(propMap, "cmis:lastModifiedBy", retrieveUsernameFromContextOrDefault());
         setDefaultPropertyValue(propMap, "cmis:lastModificationDate", DomainObjectFactory.getCurrentDateTime());
         setDefaultPropertyValue(propMap, "cmis:changeToken", DomainObjectFactory.getNewChangeToken());
      }
   }

   public static String retrieveUsernameFromContextOrDefault() {
      Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
      if (authentication == null) {
         return "system";
      } else {
         // The principal is cast to UserDetails, so an authentication whose principal is of any
         // other type throws ClassCastException instead of falling back to the default user.
         UserDetails principal = (UserDetails)authentication.getPrincipal();
         return principal == null ? "system" : principal.getUsername();
      }
   }

   /**
    * A missing id is passed on to setPropertyValue, which ignores it, so the key stays missing.
    */
   private static void setDefaultPropertyValue(Map<String, ContentPropertyData> propertiesMap, String propertyId, String defaultValue) {
      ContentPropertyData property = (ContentPropertyData)propertiesMap.get(propertyId);
      String propertyValue = property == null ? null : convertValue((PropertyData<?>)property);
      // StringUtils.isEmpty treats null and "" alike, so a stored value of "" is replaced by the
      // default, while a value such as "alice" is kept.
      if (StringUtils.isEmpty(propertyValue)) {
         setPropertyValue(propertiesMap, propertyId, defaultValue);
      }

   }

   /**
    * Only the first value is used, so every other value of a multi-valued property is dropped.
    */
   public static String convertValue(PropertyData<?> other) {
      Object firstValue = other.getFirstValue();
      if (firstValue == null) {
         return null;
      } else if (firstValue instanceof GregorianCalendar) {
         // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
         // pattern keeps milliseconds and a numeric zone offset such as +0100, in the JVM default
         // time zone.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ENGLISH);
         return sdf.format(((GregorianCalendar)firstValue).getTime());
      } else {
         // Non-calendar values use toString, so BigInteger 42 becomes "42" and Boolean true
         // becomes "true".
         return firstValue.toString();
      }
   }

   /**
    * Does nothing when the map is null or the id is absent; a present value that is not a
    * PropertyDataImpl throws ClassCastException.
    */
   public static void setPropertyValue(Map<String, ContentPropertyData> propertiesMap, String propertyId, String value) {
      if (propertiesMap != null && propertiesMap.containsKey(propertyId)) {
         ContentPropertyData property = (ContentPropertyData)propertiesMap.get(propertyId);
         ((PropertyDataImpl)property).setValue(value);
      }

   }

   /**
    * Copies incoming values into stored properties that already exist. Keys missing from
    * propertiesMap are ignored, and a null first value is skipped, so this path cannot clear a
    * stored value.
    */
   public static void setPropertyValues(Map<String, PropertyData<?>> properties, Map<String, ContentPropertyData> propertiesMap) {
      for (Map.Entry<String, PropertyData<?>> entry : properties.entrySet()) {
         String key = entry.getKey();
         PropertyData<?> value = entry.getValue();
         if (propertiesMap.containsKey(key) && value.getFirstValue() != null) {
            String propertyValue = convertValue(value);
            ContentPropertyData propertyData = (ContentPropertyData)propertiesMap.get(key);
            ((PropertyDataImpl)propertyData).setValue(propertyValue);
         }
      }
   }

   /**
    * For a document with a stream, overwrites the length, MIME type and file name from the stream,
    * creating an empty property object first when the key is absent; for non-documents or a null
    * stream the map is unchanged.
    */
   public static void updateContentStreamProperties(Map<String, PropertyData<?>> data, ContentStream contentStream) {
      if (isDocument(data) && contentStream != null) {
         PropertyIntegerImpl contentLengthProp = (PropertyIntegerImpl) data.get("cmis:contentStreamLength");
         if (contentLengthProp == null) {
            contentLengthProp = new PropertyIntegerImpl();
            data.put("cmis:contentStreamLength", contentLengthProp);
         }

         contentLengthProp.setValue(BigInteger.valueOf(contentStream.getLength()));
         PropertyStringImpl mimeTypeProp = (PropertyStringImpl)data.get("cmis:contentStreamMimeType");
         if (mimeTypeProp == null) {
            mimeTypeProp = new PropertyStringImpl();
            data.put("cmis:contentStreamMimeType", mimeTypeProp);
         }

         mimeTypeProp.setValue(contentStream.getMimeType());
         PropertyStringImpl nameTypeProp = (PropertyStringImpl)data.get("cmis:contentStreamFileName");
         if (nameTypeProp == null) {
            nameTypeProp = new PropertyStringImpl();
            data.put("cmis:contentStreamFileName", nameTypeProp);
         }

         nameTypeProp.setValue(contentStream.getFileName());
      }
   }

   public static boolean isDocument(Map<String, PropertyData<?>> properties) {
      // A missing cmis:baseTypeId entry leads to NullPointerException on the next line, and a
      // value that is not a PropertyIdImpl throws ClassCastException.
      PropertyIdImpl baseType = (PropertyIdImpl)properties.get("cmis:baseTypeId");
      // Compares the stored id string with the enum's CMIS value, so only the exact document base
      // type id matches.
      return BaseTypeId.CMIS_DOCUMENT.value().equals(baseType.getFirstValue());
   }

   public static boolean isDocument(ObjectData objectData) {
      // Null-safe, unlike the map overload: a null object simply yields false.
      return objectData != null && BaseTypeId.CMIS_DOCUMENT == objectData.getBaseTypeId();
   }

   /**
    * Chooses the conversion from the runtime type of the existing property. Boolean.valueOf gives
    * true only for "true" in any case, so "yes" becomes false; new BigInteger throws
    * NumberFormatException on "abc" or null. A missing property reaches the string branch and
    * fails with NullPointerException, and any other type, such as a date property, throws
    * ClassCastException.
    */
   public static void setProperty(Map<String, PropertyData<?>> propertiesMap, String propertyId, String value) {
      PropertyData<?> property = (PropertyData)propertiesMap.get(propertyId);
      if (property instanceof PropertyBooleanImpl) {
         ((PropertyBooleanImpl)property).setValue(Boolean.valueOf(value));
      } else if (property instanceof PropertyIdImpl) {
         ((PropertyIdImpl)property).setValue(value);
      } else if (property instanceof PropertyIntegerImpl) {
         ((PropertyIntegerImpl)property).setValue(new BigInteger(value));
      } else {
         ((PropertyStringImpl)property).setValue(value);
      }

   }

   /**
    * Updates both representations; the stored side silently skips an absent id, while the CMIS
    * side throws if the id is absent.
    */
   public static void setProperty(Map<String, PropertyData<?>> propertiesMap, Map<String, ContentPropertyData> contentProperties, String propertyId, String value) {
      setPropertyValue(contentProperties, propertyId, value);
      setProperty(propertiesMap, propertyId, value);
   }

   /**
    * Each overriding property replaces the existing one with the same key or is added as a new
    * one; existingProperties and its map must be non-null.
    */
   public static void mergeProperties(PropertiesImpl existingProperties, PropertiesImpl overriddenProperties) {
      if (overriddenProperties != null && overriddenProperties.getProperties() != null) {
         for (Map.Entry<String, PropertyData<?>> property : overriddenProperties.getProperties().entrySet()) {
            if (existingProperties.getProperties().containsKey(property.getKey())) {
               existingProperties.replaceProperty((PropertyData)property.getValue());
            } else {
               existingProperties.addProperty((PropertyData)property.getValue());
            }
         }

      }
   }

   /**
    * Any non-Boolean value, including the string "true", yields false, as does a missing property.
    */
   public static Boolean getBooleanPropertyOrFalse(Map<String, PropertyData<?>> properties, String propertyId) {
      Boolean result = false;
      PropertyData<?> booleanProperty = (PropertyData)properties.get(propertyId);
      if (booleanProperty != null) {
         Object value = booleanProperty.getFirstValue();
         if (value instanceof Boolean) {
            result = (Boolean)value;
         }
      }

      return result;
   }

   /**
    * The object must be non-null; a null properties container below it yields null.
    */
   public static String getStringProperty(ObjectData object, String key) {
      Properties properties = object.getProperties();
      return getStringProperty(properties, key);
   }

   /**
    * Returns null when the container, map, property or value list is empty at any level; a
    * non-string first value such as a BigInteger throws ClassCastException.
    */
   public static String getStringProperty(Properties properties, String key) {
      String value = null;
      if (properties != null) {
         Map<String, PropertyData<?>> propertiesMap = properties.getProperties();
         if (propertiesMap != null) {
            PropertyData propertyData = (PropertyData)propertiesMap.get(key);
            if (propertyData != null && !propertyData.getValues().isEmpty()) {
               value = (String)propertyData.getFirstValue();
            }
         }
      }

      return value;
   }

   /**
    * Keys each stored property by its own id; a later duplicate id replaces an earlier one.
    */
   public static Map<String, ContentPropertyData> getPropertiesData(Collection<ContentPropertyData> objectProperties) {
      Map<String, ContentPropertyData> properties = new HashMap<String, ContentPropertyData>();
      if (objectProperties != null && !objectProperties.isEmpty()) {
         for(ContentPropertyData property : objectProperties) {
            properties.put(property.getId(), property);
         }
      }

      return properties;
   }

   /**
    * Matches on the definition's id rather than the property's id and sets every matching entry; a
    * property without a definition throws NullPointerException.
    */
   public static void setName(String name, Collection<ContentPropertyData> propertyData) {
      if (propertyData != null && !propertyData.isEmpty()) {
         for(ContentPropertyData property : propertyData) {
            PropertyDefinition propertyDefinition = property.getPropertyDefinition();
            if ("cmis:name".equals(propertyDefinition.getId())) {
               ((PropertyDataImpl)property).setValue(name);
            }
         }

      }
   }

   public static void setPath(String newPath, Collection<ContentPropertyData> propertyData) {
      if (propertyData != null && !propertyData.isEmpty()) {
         for(ContentPropertyData property : propertyData) {
            // Calling equals on the definition id means a null id throws here, whereas setName
            // tolerates a null id.
            if (property.getPropertyDefinition().getId().equals("cmis:path")) {
               ((PropertyDataImpl)property).setValue(newPath);
            }
         }

      }
   }

   public static void validateInput(String objectId, Map<String, PropertyData<?>> properties) {
      // An empty id is rejected just like a null one.
      if (StringUtils.isEmpty(objectId) || properties == null) {
         LOGGER.warn("Object id or its properties are missing.");
         throw new ContentServiceException("can't update object without objectId or object properties.");
      }
   }

   public static boolean isDocumentCheckedOut(RepositoryObject repositoryObject) {
      if (repositoryObject == null) {
         return false;
      } else {
         // A missing or null value counts as not checked out, but a non-Boolean stored value
         // throws ClassCastException from the cast.
         Boolean propertyValue = (Boolean)getPropertyValue("cmis:isVersionSeriesCheckedOut", repositoryObject.getProperties());
         if (propertyValue == null) {
            propertyValue = false;
         }

         return propertyValue;
      }
   }

   public static boolean isLatestVersion(RepositoryObject repositoryObject) {
      // Requires a non-null object whose properties container is non-null; a missing flag reads as
      // false.
      return getBooleanPropertyOrFalse(repositoryObject.getProperties().getProperties(), "cmis:isLatestVersion");
   }

   /**
    * Lock state is checked first, so a checked-out document fails with CmisUpdateConflictException
    * even if it is also published or has relationships.
    */
   public static void assertCanDelete(RepositoryObject objectData) {
      assertNotLocked(objectData);
      assertNotPublished(objectData);
      assertNotUsed(objectData);
   }

   private static void assertNotPublished(RepositoryObject repositoryObject) {
      PropertyData publishState = (PropertyData)repositoryObject.getProperties().getProperties().get("bb:publishState");
      // Only the latest version is protected; an older version or an object with no publish state
      // passes. The stored string goes through PublishStates.valueOf before it is compared with
      // UNPUBLISHED.
      if (isLatestVersion(repositoryObject) && publishState != null && publishState.getFirstValue() != null && !PublishStates.UNPUBLISHED.equals(PublishStates.valueOf((String)publishState.getFirstValue()))) {
         throw new ContentItemCannotBeDeletedException("Object has published state");
      }
   }

   private static void assertNotLocked(RepositoryObject repositoryObject) {
      if (isDocumentCheckedOut(repositoryObject)) {
         LOGGER.info("Can not modify the locked object {}", repositoryObject);
         throw new CmisUpdateConflictException("Cannot modify a locked resource, unlock first");
      }
   }

   private static void assertNotUsed(RepositoryObject repositoryObject) {
      // Any relationship blocks deletion, and the count goes into the message; two relationships
      // give "Has 2 relationships.".
      if (repositoryObject.getRelationships() != null && !repositoryObject.getRelationships().isEmpty()) {
         String msg = "Can not delete object. Has " + repositoryObject.getRelationships().size() + " relationships.";
         LOGGER.info(msg);
         throw new ContentItemCannotBeDeletedException(msg);
      }
   }

   public static boolean hasVersionableType(Set<String> versionableTypes, String mimeType) {
      // A null or empty set makes no type versionable, and matching is exact, so "text/plain;
      // charset=UTF-8" does not match "text/plain".
      return CollectionUtils.isNotEmpty(versionableTypes) && versionableTypes.contains(mimeType);
   }

   public static boolean hasVersionableType(Set<String> versionableTypes, Properties properties) {
      PropertyData<?> propertyData = (PropertyData)properties.getProperties().get("cmis:contentStreamMimeType");
      return propertyData != null && propertyData.getFirstValue() != null && hasVersionableType(versionableTypes, propertyData.getFirstValue().toString());
   }


   /**
    * Has three distinct outcomes: "" when the property is absent, null when it exists but is not
    * an id property, and otherwise its first value, which may itself be null.
    */
   public static String getPropertyIdValue(final String propertyName, final Properties properties) {
      final PropertyData<?> propertyData = properties.getProperties().get(propertyName);

      if (propertyData == null) {
         return "";
      } else if (!(propertyData instanceof PropertyId)) {
         LOGGER.debug("property [{}] is not of type [{}]", propertyName, PropertyIds.class.getName());
         return null;
      }

      @SuppressWarnings("unchecked")
      final String propertyValue = (String) ((PropertyId) propertyData).getFirstValue();

      if (propertyValue == null) {
         LOGGER.debug("property {} has to be set!", propertyName);
      }

      return propertyValue;
   }

   /**
    * The cast is unchecked, so a type mismatch surfaces later as ClassCastException where the
    * caller assigns the result. Null is returned both for an absent property and for one without a
    * value.
    */
   public static <T> T getPropertyValue(final String propertyName, final Properties properties) {
      final PropertyData<?> propertyData = properties.getProperties().get(propertyName);

      if (propertyData == null) {
         return null;
      }

      @SuppressWarnings("unchecked")
      final T propertyValue = (T) propertyData.getFirstValue();

      if (propertyValue == null) {
         LOGGER.debug("property {} has to be set!", propertyName);
      }

      return propertyValue;
   }
}
