/*
 * Turns repository operations into listener notifications and domain events. Each notify method
 * puts its inputs into a map under the keys ListenerManager maps parameter annotations to, then
 * calls notifyListeners with the matching Before or After handler annotation. The After methods
 * for create, delete, content stream, properties and move also dispatch a content event through
 * EventDispatcher once the listeners return. Most methods first reload the object through the
 * cmisRepositoryService, and when that returns null they notify nothing and dispatch nothing.
 * Every method logs its elapsed time in milliseconds at debug level.
 */
package com.galdalor.portal.contentservices.repository.notification;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.events.handling.EventDispatcher;
import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentCreatedEvent;
import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentDeletedEvent;
import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentMovedEvent;
import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentUpdatedEvent;
import com.galdalor.portal.contentservices.listener.annotation.AfterCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterDeleteObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterMoveObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdateContentStreamObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdatePropertiesObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeDeleteObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeMoveObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdateContentStreamObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdatePropertiesObjectHandler;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.util.ObjectDataHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Class that is responsible for invoking the listeners.
 */
@Service("notificationSender")
public class NotificationSender {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(NotificationSender.class);

    /**
     * Target of every notification; the map keys built here must stay in step with its
     * parameterKeys table.
     */
    @Autowired
    private ListenerManager listenerManager;

    /**
     * Qualified service used to reload objects, their children and type definitions before
     * listeners are called.
     */
    @Autowired
    @Qualifier("cmisRepositoryService")
    private CmisService cmisService;

    /**
     * Receives content events; a dispatch happens only after notifyListeners has returned without
     * a CmisBaseException.
     */
    @Autowired
    private EventDispatcher eventDispatcher;

    /**
     * The object does not exist yet, so its type definition is looked up from the
     * cmis:objectTypeId among the incoming properties. No objectData is supplied, so a
     * RepositoryObjectParam parameter receives null. A CmisBaseException raised by a handler
     * propagates to the caller.
     */
    public void notifyBeforeCreate(final String repositoryId, final Properties properties, final String folderId,
                                   final ContentStream contentStream) {
        long time = System.currentTimeMillis();
        final Map<String, Object> params = new HashMap<>();
        params.put("typeDefinition", getTypeDefinition(repositoryId, properties));
        params.put("parentFolderId", folderId);
        params.put("contentStream", contentStream);
        params.put("properties", properties);

        listenerManager.notifyListeners(repositoryId, params, BeforeCreateObjectHandler.class);
        LOGGER.debug("notifyBeforeCreate Took {}ms", (System.currentTimeMillis()) - time);
    }


    /**
     * Listeners run before the ContentCreatedEvent is dispatched. The event carries the id read
     * from objectData, which is null if that property is missing.
     */
    public void notifyAfterCreate(final String repositoryId, final ObjectData objectData) {
        long time = System.currentTimeMillis();
        final Map<String, Object> params = new HashMap<>();
        params.put("objectData", objectData);

        listenerManager.notifyListeners(repositoryId, params, AfterCreateObjectHandler.class);
        eventDispatcher.dispatchEvent(new ContentCreatedEvent(repositoryId, getPropertyValue(objectData, PropertyIds.OBJECT_ID)));

        LOGGER.debug("notifyAfterCreate Took {}ms", (System.currentTimeMillis()) - time);
    }

    /**
     * Returns the first value of the named property as a string; cmis:objectId with values ["42"]
     * gives "42". Returns null when objectData has no such property.
     */
    private String getPropertyValue(final ObjectData objectData, String propertyName) {
        final Properties properties = objectData.getProperties();
        final Map<String, PropertyData<?>> propertiesProperties = properties.getProperties();
        final PropertyData<?> idData = propertiesProperties.get(propertyName);
        if (idData != null) {
            return idData.getFirstValue().toString();
        }
        return null;
    }

    /**
     * Checks run before any listener: the object itself and each direct child from getChildren go
     * through CmisMapper.assertCanDelete, so an exception there ends the notification. If
     * getObject returns null, only the timing log runs.
     */
    public void notifyBeforeDelete(final String repositoryId, final String objectId) {
        long time = System.currentTimeMillis();
        final ObjectData objectData = cmisService.getObject(repositoryId,
                objectId, null, false, IncludeRelationships.TARGET, null,
                false, false, null);

        if (objectData != null) {
            CmisMapper.assertCanDelete(objectData);

            final ObjectInFolderList children = cmisService.getChildren(repositoryId, objectData.getId(), null,
                    null, true, IncludeRelationships.TARGET, null, null, null, null, null);
            for (final ObjectInFolderData child : children.getObjects()) {
                CmisMapper.assertCanDelete(child.getObject());
            }

            final TypeDefinition typeDefinition = getTypeDefinition(repositoryId, objectData.getProperties());

            final Map<String, Object> params = new HashMap<>();
            params.put("typeDefinition", typeDefinition);
            params.put("objectData", objectData);

            listenerManager.notifyListeners(repositoryId, params, BeforeDeleteObjectHandler.class);

        }
        LOGGER.debug("notifyBeforeDelete Took {}ms", (System.currentTimeMillis()) - time);
    }

    /**
     * The object is gone, so handlers receive a minimal ObjectData whose only property is
     * cmis:objectId. No lookup is made, so listeners and the ContentDeletedEvent fire even for an
     * unknown id.
     */
    public void notifyAfterDelete(final String repositoryId, final String objectId) {
        long time = System.currentTimeMillis();
        final ObjectDataImpl objectData = new ObjectDataImpl();
        final PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty(new PropertyIdImpl(PropertyIds.OBJECT_ID, objectId));
        objectData.setProperties(properties);

        final Map<String, Object> params = new HashMap<>();
        params.put("objectData", objectData);

        listenerManager.notifyListeners(repositoryId, params, AfterDeleteObjectHandler.class);
        eventDispatcher.dispatchEvent(new ContentDeletedEvent(repositoryId, objectId));
        LOGGER.debug("notifyAfterDelete Took {}ms", (System.currentTimeMillis()) - time);

    }

    /**
     * Handlers receive the object id rather than objectData; the reload only serves to find the
     * type definition.
     */
    public void notifyBeforeUpdateContentStream(final String repositoryId, final String objectId, final ContentStream contentStream) {
        long time = System.currentTimeMillis();
        final ObjectData objectData = cmisService.getObject(repositoryId, objectId, null, false, null, null, false, false, null);

        if (objectData != null) {
            final Map<String, Object> params = new HashMap<>();
            params.put("objectId", objectId);
            params.put("contentStream", contentStream);
            params.put("typeDefinition", getTypeDefinition(repositoryId, objectData.getProperties()));

            listenerManager.notifyListeners(repositoryId, params, BeforeUpdateContentStreamObjectHandler.class);
        }
        LOGGER.debug("notifyBeforeUpdateContentStream Took {}ms", (System.currentTimeMillis()) - time);
    }

    /**
     * Resolves the type id from cmis:objectTypeId through ObjectDataHelper, then asks the CMIS
     * service for its definition. Callers pass either incoming or reloaded properties.
     */
    private TypeDefinition getTypeDefinition(final String repositoryId, final Properties properties) {
        final String typeId = ObjectDataHelper.getPropertyIdValue(PropertyIds.OBJECT_TYPE_ID, properties);
        return cmisService.getTypeDefinition(repositoryId, typeId, null);
    }

    /**
     * Reloads the object so handlers see its state after the update; the ContentUpdatedEvent is
     * dispatched only when the object was found.
     */
    public void notifyAfterUpdateContentStream(final String repositoryId, final String objectId, final ContentStream contentStream) {
        long time = System.currentTimeMillis();
        final ObjectData objectData = cmisService.getObject(repositoryId, objectId,
                null, false, null, null, false, false, null);

        if (objectData != null) {
            final Map<String, Object> params = new HashMap<>();
            params.put("objectData", objectData);
            params.put("contentStream", contentStream);

            listenerManager.notifyListeners(repositoryId, params, AfterUpdateContentStreamObjectHandler.class);
            eventDispatcher.dispatchEvent(new ContentUpdatedEvent(repositoryId, objectId));
        }
        LOGGER.debug("notifyAfterUpdateContentStream Took {}ms", (System.currentTimeMillis()) - time);
    }

    /**
     * The type definition comes from the stored object, while the properties handed to handlers
     * are the incoming ones, not those of the stored object.
     */
    public void notifyBeforeUpdateProperties(final String repositoryId, final String objectId, final Properties properties) {
        long time = System.currentTimeMillis();
        final ObjectData objectData = cmisService.getObject(repositoryId, objectId, null, false, null, null, false, false, null);

        if (objectData != null) {
            final TypeDefinition typeDefinition = getTypeDefinition(repositoryId, objectData.getProperties());

            final Map<String, Object> params = new HashMap<>();
            params.put("typeDefinition", typeDefinition);
            params.put("properties", properties);

            listenerManager.notifyListeners(repositoryId, params, BeforeUpdatePropertiesObjectHandler.class);
        }


        LOGGER.debug("notifyBeforeUpdateProperties Took {}ms", (System.currentTimeMillis()) - time);
    }

    /**
     * Same reload-then-notify sequence as the content stream case; handlers get the current
     * objectData together with the properties passed in.
     */
    public void notifyAfterUpdateProperties(final String repositoryId, final String objectId, final Properties properties) {
        long time = System.currentTimeMillis();
        final ObjectData objectData = cmisService.getObject(repositoryId, objectId,
                null, false, null, null, false, false, null);

        if (objectData != null) {
            final Map<String, Object> params = new HashMap<>();
            params.put("objectData", objectData);
            params.put("properties", properties);

            listenerManager.notifyListeners(repositoryId, params, AfterUpdatePropertiesObjectHandler.class);
            eventDispatcher.dispatchEvent(new ContentUpdatedEvent(repositoryId, objectId));

        }
        LOGGER.debug("notifyAfterUpdateProperties Took {}ms", (System.currentTimeMillis()) - time);
    }

    /**
     * No listener is notified here; only a ContentUpdatedEvent is dispatched, so methods annotated
     * AfterUpdateObjectHandler are not invoked by this class.
     */
    public void notifyAfterUpdateObject(final String repositoryId, final String objectId) {
        long time = System.currentTimeMillis();
        eventDispatcher.dispatchEvent(new ContentUpdatedEvent(repositoryId, objectId));
        LOGGER.debug("notifyAfterUpdateObject Took {}ms", (System.currentTimeMillis()) - time);
    }

    /**
     * Handlers get the two folder ids and the type definition. No objectData is put in the map, so
     * a RepositoryObjectParam parameter receives null.
     */
    public void notifyBeforeMove(final String repositoryId, final String objectId, final String targetFolderId, final String sourceFolderId) {
        long time = System.currentTimeMillis();
        final ObjectData objectData = cmisService.getObject(repositoryId, objectId, null, false, null, null, false, false, null);

        if (objectData != null) {
            final Map<String, Object> params = new HashMap<>();
            params.put("sourceFolderId", sourceFolderId);
            params.put("targetFolderId", targetFolderId);
            params.put("typeDefinition", getTypeDefinition(repositoryId, objectData.getProperties()));
            listenerManager.notifyListeners(repositoryId, params, BeforeMoveObjectHandler.class);
        }

        LOGGER.debug("notifyBeforeMove Took {}ms", (System.currentTimeMillis()) - time);
    }

    public void notifyAfterMove(final String repositoryId, final String objectId, final String targetFolderId, final String sourceFolderId) {
        long time = System.currentTimeMillis();
        // The "*" filter asks for all properties so that cmis:path can feed the ContentMovedEvent;
        // if the path is absent, the event gets null.
        final ObjectData objectData = cmisService.getObject(repositoryId, objectId, "*", false, null, null, false, false, null);

        if (objectData != null) {
            final Map<String, Object> params = new HashMap<>();
            params.put("objectData", objectData);
            params.put("sourceFolderId", sourceFolderId);
            params.put("targetFolderId", targetFolderId);
            listenerManager.notifyListeners(repositoryId, params, AfterMoveObjectHandler.class);
            eventDispatcher.dispatchEvent(new ContentMovedEvent(repositoryId, objectId, getPropertyValue(objectData, PropertyIds.PATH)));
        }
        LOGGER.debug("notifyAfterMove Took {}ms", (System.currentTimeMillis()) - time);
    }
}
