package com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.util.ArrayList;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyId;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectDataImpl;
import org.springframework.stereotype.Repository;

/**
 * Helper methods for reading property values and copying ObjectData.
 */
@Repository
public class ObjectBuilder {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ObjectBuilder.class);

    /**
     * Static helpers only; the constructor is never called outside this class.
     */
    private ObjectBuilder() {
    }

    /**
     * Returns the first value of an id property.
     *
     * @param propertyName name of the property
     * @param properties
     * @return an empty string if no property with the given name is set
     */
    public static String getPropertyIdValue(String propertyName, Properties properties) {

        // Returns an empty string for a missing property, but null for a present property with no
        // value.
        @SuppressWarnings("rawtypes")
        PropertyData<?> propertyData = properties.getProperties().get(propertyName);
        if (propertyData == null) {
            return "";
        }
        // A non-id property is only logged here; the cast below then fails.
        if (!(propertyData instanceof PropertyId)) {
            LOGGER.debug("property {} has to be set!", propertyName);
        }
        String propertyValue = ((PropertyId) propertyData).getFirstValue();
        if (propertyValue == null) {
            LOGGER.debug("property {} has to be set!", propertyName);
        }
        return propertyValue;
    }

    /**
     * The caller chooses T; the cast is unchecked, so a type mismatch appears only where the
     * result is used.
     */
    public static <T> T getPropertyValue(String propertyName, Properties properties) {
        @SuppressWarnings("rawtypes")
        PropertyData<?> propertyData = properties.getProperties().get(propertyName);
        if (propertyData == null) {
            return null;
        }
        T propertyValue = (T) propertyData.getFirstValue();
        if (propertyValue == null) {
            LOGGER.debug("property {} has to be set!", propertyName);
        }
        return propertyValue;
    }

    /**
     * Copies ObjectData, omitting any Rendition information.
     *
     * @param objectData the ObjectData to copy
     * @return A copy of ObjectData with empty Renditions information.
     */
    public static ObjectData cloneObjectDataWithoutRenditions(final ObjectData objectData) {

        // Properties, relationships, ACL and the other parts are shared with the source rather
        // than copied, so changing them affects both objects.
        ObjectDataImpl result = new ObjectDataImpl();
        result.setChangeEventInfo(objectData.getChangeEventInfo());
        result.setProperties(objectData.getProperties());
        result.setIsExactAcl(objectData.isExactAcl());
        result.setRelationships(objectData.getRelationships());
        result.setAcl(objectData.getAcl());
        result.setAllowableActions(objectData.getAllowableActions());
        result.setPolicyIds(objectData.getPolicyIds());
        result.setExtensions(objectData.getExtensions());
        // A fresh empty list, so renditions added to the copy never reach the source.
        result.setRenditions(new ArrayList<RenditionData>());
        return result;
    }
}
