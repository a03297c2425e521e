/*
 * Moves an object's publish state on in place for a given publish action. The helper reads the
 * object's property data as a map keyed by property id. If the publish state property exists, its
 * value is replaced with the state the action leads to from the current one. Otherwise the
 * object's type definition is looked up, and only when that type declares the property is a new
 * property, built by the domain object factory, appended. Both collaborators come in through the
 * constructor.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.model.PublishAction;
import com.galdalor.portal.contentservices.model.PublishStates;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.DomainObjectFactory;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDataImpl;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.service.ObjectTypeDefinitionService;

import java.util.Map;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.commons.lang.StringUtils;

public class PublishStateHelper {

    private ObjectTypeDefinitionService objectTypeDefinitionService;

    private DomainObjectFactory domainObjectFactory;

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(PublishStateHelper.class);

    public PublishStateHelper(ObjectTypeDefinitionService objectTypeDefinitionService,
        DomainObjectFactory domainObjectFactory) {

        this.objectTypeDefinitionService = objectTypeDefinitionService;
        this.domainObjectFactory = domainObjectFactory;

        LOGGER.debug("Initialized.");
    }

    /**
     * Moves the publish state of the object on by the given action; if the object's type defines
     * the property but the object lacks it, the state is added as moved on from UNPUBLISHED.
     */
    public void updatePublishState(String repositoryId, RepositoryObject repositoryObject,
        PublishAction publishAction) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("updatePublishState({},{},{})", repositoryId, repositoryObject.getPath(), publishAction);
        }
        Map<String, ContentPropertyData> propertiesData = CmisMapper
            .getPropertiesData(repositoryObject.getPropertyData());

        // The branch is chosen by whether the object already carries the property, not by whether
        // its value is empty; an empty value is handled below.
        ContentPropertyData currentStateProp = propertiesData.get("bb:publishState");
        if (currentStateProp != null) {
            String currentStateName = currentStateProp.getValue();
            LOGGER.debug("update current state=[{}]", currentStateName);

            // A null or empty stored name counts as UNPUBLISHED. Any other name must match a
            // PublishStates constant exactly, because valueOf throws IllegalArgumentException
            // otherwise.
            PublishStates currentState = StringUtils.isEmpty(currentStateName) ? PublishStates.UNPUBLISHED :
                PublishStates.valueOf(currentStateName);
            // The transition itself is decided by PublishStates.nextState; only its string form is
            // written back to the property.
            String newStateName = currentState.nextState(publishAction).toString();

            ((PropertyDataImpl) currentStateProp).setValue(newStateName);

        } else {
            LOGGER.debug("publish state property not present");
            // This branch requires the object to carry cmis:objectTypeId; its first value names
            // the type whose definition is checked for the property.
            String objectTypeId = (String) propertiesData.get("cmis:objectTypeId").getFirstValue();
            ObjectTypeDefinition documentType = objectTypeDefinitionService.getDetailedTypeDefinition(objectTypeId);
            PropertyDefinition propertyDefinition = documentType.getPropertyDefinitionById("bb:publishState");
            // When the type does not declare the property, nothing is added and the object's
            // properties stay as they were.
            if (propertyDefinition != null) {
                // The state is added as reached from UNPUBLISHED by the action, as for an empty state.
                String newStateName = PublishStates.UNPUBLISHED.nextState(publishAction).toString();
                LOGGER.debug("adding initial publish state ({})", newStateName);
                // The factory builds the property from the type's own definition, and it is
                // appended to the object's property data list so the object now carries the state.
                repositoryObject.getPropertyData().add(domainObjectFactory.createPropertyData(propertyDefinition,
                    newStateName));
            }

        }
    }
}
