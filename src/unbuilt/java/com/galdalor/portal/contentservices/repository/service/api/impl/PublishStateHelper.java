/*
 * Moves a repository object's publish state one step according to a publish action, working on the
 * object's in-memory property data. If the object already has a bb:publishState property, its
 * value is parsed as a PublishStates constant and replaced by the state the action leads to. If
 * not, the object's type definition is fetched. When that type declares the property, a new
 * property is added holding the state reached from UNPUBLISHED. Nothing here saves the object.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishStateHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(PublishStateHelper.class);

    private ObjectTypeDefinitionService objectTypeDefinitionService;
    private DomainObjectFactory domainObjectFactory;

    public PublishStateHelper(final ObjectTypeDefinitionService objectTypeDefinitionService,
                              final DomainObjectFactory domainObjectFactory) {
        this.objectTypeDefinitionService = objectTypeDefinitionService;
        this.domainObjectFactory = domainObjectFactory;
        LOGGER.debug("Initialized.");
    }

    public void updatePublishState(final String repositoryId,
                                   final RepositoryObject repositoryObject,
                                   final PublishAction publishAction) {
        LOGGER.debug("updatePublishState({},{},{})", repositoryId, repositoryObject.getPath(), publishAction);
        final Map<String, ContentPropertyData> propertiesData = CmisMapper.getPropertiesData(repositoryObject.getPropertyData());
        final ContentPropertyData currentStateProp = propertiesData.get("bb:publishState");
        if (currentStateProp != null) {
            final String currentStateName = currentStateProp.getValue();

            LOGGER.debug("update current state=[{}]", currentStateName);
            // A null or empty stored value is read as UNPUBLISHED. Any other value must match a
            // constant name exactly, or valueOf throws IllegalArgumentException.
            PublishStates currentState = StringUtils.isEmpty(currentStateName) ? 
                    PublishStates.UNPUBLISHED : PublishStates.valueOf(currentStateName);

            // The next state is computed from the current one and the action. Its name is then
            // written into the existing property object in place, which relies on the concrete
            // PropertyDataImpl type.
            final String newStateName = currentState.nextState(publishAction).toString();

            ((PropertyDataImpl) currentStateProp).setValue(newStateName);

        } else {
            LOGGER.debug("publish state property not present");
            // The object type id is read from the object's own properties to find the type
            // definition that governs it.
            final String objectTypeId = (String) propertiesData.get("cmis:objectTypeId").getFirstValue();
            final ObjectTypeDefinition documentType = this.objectTypeDefinitionService.getDetailedTypeDefinition(objectTypeId);

            final PropertyDefinition propertyDefinition = documentType.getPropertyDefinitionById("bb:publishState");
            // Types that do not declare bb:publishState are left unchanged.
            if (propertyDefinition != null) {
                // The first action adds the property with the state reached from UNPUBLISHED by
                // the requested transition.
                final String newStateName = PublishStates.UNPUBLISHED.nextState(publishAction).toString();
                LOGGER.debug("adding initial publish state ({})", newStateName);
                repositoryObject.getPropertyData().add(this.domainObjectFactory.createPropertyData(
                        propertyDefinition, newStateName));
            }
        }
    }
}
