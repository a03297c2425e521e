/*
 * Builds named parameter maps describing CMIS repository operations and passes each one to
 * ListenerManager.notifyListeners, together with a before or after handler annotation class, so
 * listeners can run around create, delete, update, content-stream, revert and move calls.
 * Before-notifications mostly look up the current object's type definition and pass along the
 * incoming values, while most after-notifications reload the object from cmisService so listeners
 * see the stored result. Each map is a fresh HashMap filled through putParam under the
 * string-constant keys. notifyAfterCreate reads an AspectJ JoinPoint's arguments by position, and
 * the other methods receive the operation's arguments directly.
 */
package com.galdalor.portal.contentservices.repository.notification;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.IncludeRelationships;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.UnfileObject;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.VersioningState;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.ObjectDataImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.server.CmisService;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.Holder;
import com.galdalor.portal.contentservices.listener.annotation.AfterCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterDeleteObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterMoveObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdateContentStreamObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdatePropertiesObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeDeleteObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeMoveObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdateContentStreamObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdatePropertiesObjectHandler;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.util.RepositoryObjectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@SuppressWarnings({"squid:S1200", "squid:S2095"})
@Repository("notificationSender")
public class NotificationSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationSender.class);
    // Keys of the parameter map handed to listeners; a listener reads a value back under the same
    // string, so renaming a key changes what listeners receive.
    static final String OBJECT_ID = "objectId";
    static final String OBJECT_DATA = "objectData";
    static final String PROPERTIES = "properties";
    static final String SOURCE_FOLDER_ID = "sourceFolderId";
    static final String TARGET_FOLDER_ID = "targetFolderId";
    static final String CONTENT_STREAM = "contentStream";
    static final String TYPE_DEFINITION = "typeDefinition";
    static final String PARENT_FOLDER_ID = "parentFolderId";

    // Dispatches a built parameter map to the listeners registered for a given handler annotation
    // class.
    private final ListenerManager listenerManager;

    // Source of objects, type definitions, children, versions and content streams used to fill the
    // maps; it is the bean qualified as cmisRepositoryService.
    private final CmisService cmisService;

    @Autowired
    public NotificationSender(ListenerManager listenerManager, @Qualifier("cmisRepositoryService") CmisService cmisService) {
        this.listenerManager = listenerManager;
        this.cmisService = cmisService;
    }

    // The object does not exist yet, so the type definition is resolved from the cmis:objectTypeId
    // value in the incoming properties rather than from a stored object; listeners get those
    // properties, the type, the content stream and the target folder id.
    public void notifyBeforeCreate(String repositoryId,
                                   Properties properties,
                                   String folderId,
                                   ContentStream contentStream,
                                   VersioningState versioningState) {
        Map<String, Object> params = putParam(new HashMap<>(), PROPERTIES, properties);
        TypeDefinition typeDefinition = cmisService.getTypeDefinition(repositoryId, RepositoryObjectUtils.getPropertyIdValue("cmis:objectTypeId", properties));
        putParam(params, TYPE_DEFINITION, typeDefinition);
        putParam(params, CONTENT_STREAM, contentStream);
        putParam(params, PARENT_FOLDER_ID, folderId);
        listenerManager.notifyListeners(repositoryId, params, BeforeCreateObjectHandler.class);
    }

    // The intercepted call's arguments do not carry the new object's id, so the created object is
    // found again by path: the parent folder's cmis:path joined with the cmis:name from the
    // creation properties.
    public void notifyAfterCreate(final JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        // A call whose first three arguments do not match the expected types is logged at debug
        // level and produces no notification.
        if (!validArguments(args)) {
            LOGGER.debug("jointPoint doesn't have required arguments, AfterCreate notification is not going to be send");
            return;
        }
        String repositoryId = (String) args[0];
        Properties properties = (Properties) args[1];
        String folderId = (String) args[2];
        RepositoryObject repositoryObject = null;
        // The parent folder is loaded first because its path is needed to build the child's path;
        // if it is not found, no notification is sent.
        RepositoryObject repositoryObjectFolder = getObject(repositoryId, folderId, null);
        if (repositoryObjectFolder != null) {
            String parentPath = (String) CmisMapper.getPropertyValue("cmis:path", repositoryObjectFolder.getProperties());
            // Avoids a double slash under the root: a parent path "/" with name "a.txt" gives
            // "/a.txt", while "/docs" becomes "/docs/" and gives "/docs/a.txt".
            parentPath = "/".equals(parentPath) ? parentPath : parentPath + '/';
            final String filePath = parentPath + CmisMapper.getPropertyValue("cmis:name", properties);
            // The object is fetched by path only after the existence check succeeds; when nothing
            // exists at that path, repositoryObject stays null and listeners are not called.
            if (cmisService.checkIfObjectExistsByPath(repositoryId, filePath)) {
                repositoryObject = cmisService.getObjectByPath(repositoryId, filePath, null, false, null, null);
            }
        }
        if (repositoryObject != null) {
            Map<String, Object> params = putParam(new HashMap<>(), OBJECT_DATA, repositoryObject);
            listenerManager.notifyListeners(repositoryId, params, AfterCreateObjectHandler.class);
        }
    }

    // Expects the intercepted arguments in the order repository id, creation properties, folder
    // id; extra trailing arguments are ignored, and a null in any of the first three fails its
    // instanceof check.
    private boolean validArguments(final Object[] args) {
        return (args != null) && (args.length >= 3)
                && (args[0] instanceof String) && (args[1] instanceof Properties) && (args[2] instanceof String);
    }

    // The object is loaded with target relationships, and CmisMapper.assertCanDelete runs on it
    // and on every child returned by getChildren before any listener is notified; an id that
    // resolves to no object sends nothing.
    public void notifyBeforeDelete(String repositoryId, String objectId) {
        RepositoryObject repositoryObject = getObject(repositoryId, objectId, IncludeRelationships.TARGET);
        if (repositoryObject != null) {
            CmisMapper.assertCanDelete(repositoryObject);
            List<RepositoryObject> children = cmisService.getChildren(repositoryId, repositoryObject.getId(), null, null, true, IncludeRelationships.TARGET, null, null, null);
            for (RepositoryObject child : children) {
                CmisMapper.assertCanDelete(child);
            }
            // The type definition comes from the stored object's cmis:objectTypeId, so listeners
            // receive both the type and the full object that is about to be deleted.
            TypeDefinition typeDefinition = cmisService.getTypeDefinition(repositoryId, RepositoryObjectUtils.getPropertyIdValue("cmis:objectTypeId", repositoryObject.getProperties()));
            Map<String, Object> params = putParam(new HashMap<>(), TYPE_DEFINITION, typeDefinition);
            putParam(params, OBJECT_DATA, repositoryObject);
            listenerManager.notifyListeners(repositoryId, params, BeforeDeleteObjectHandler.class);
        }
    }

    // The object is already gone, so nothing is looked up; listeners get a newly built
    // ObjectDataImpl whose only property is cmis:objectId.
    public void notifyAfterDelete(String repositoryId, String objectId) {
        ObjectDataImpl objectData = new ObjectDataImpl();
        PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty(new PropertyIdImpl("cmis:objectId", objectId));
        objectData.setProperties(properties);
        Map<String, Object> params = putParam(new HashMap<>(), OBJECT_DATA, objectData);
        listenerManager.notifyListeners(repositoryId, params, AfterDeleteObjectHandler.class);
    }

    // Tree deletion is reported as a delete of the folder itself, so the same deletability checks
    // on the folder and its children apply; the unfile and continue-on-failure arguments do not
    // affect the notification.
    public void notifyBeforeDeleteTree(String repositoryId,
                                       String folderId,
                                       UnfileObject unfileObjects,
                                       Boolean continueOnFailure) {
        notifyBeforeDelete(repositoryId, folderId);
    }

    // Reports only the folder id of the removed tree, through the same synthetic object data as a
    // single delete.
    public void notifyAfterDeleteTree(String repositoryId, String folderId, UnfileObject unfileObjects, Boolean continueOnFailure) {
        notifyAfterDelete(repositoryId, folderId);
    }

    // Only the Holder's current value is read; the map carries the type definition, the object id
    // and the new content stream, but not the stored object.
    public void notifyBeforeUpdateContentStream(String repositoryId,
                                                Holder<String> objectId,
                                                Boolean overwriteFlag,
                                                Holder<String> changeToken,
                                                ContentStream contentStream) {
        RepositoryObject repositoryObject = getObject(repositoryId, objectId.getValue(), null);
        if (repositoryObject != null) {
            TypeDefinition typeDefinition = cmisService.getTypeDefinition(repositoryId, RepositoryObjectUtils.getPropertyIdValue("cmis:objectTypeId", repositoryObject.getProperties()));
            Map<String, Object> params = putParam(new HashMap<>(), TYPE_DEFINITION, typeDefinition);
            putParam(params, OBJECT_ID, objectId.getValue());
            putParam(params, CONTENT_STREAM, contentStream);
            listenerManager.notifyListeners(repositoryId, params, BeforeUpdateContentStreamObjectHandler.class);
        }
    }

    // Reloads the object after the update so OBJECT_DATA reflects the stored state, and adds the
    // content stream that was passed in.
    public void notifyAfterUpdateContentStream(String repositoryId,
                                               Holder<String> objectId,
                                               Boolean overwriteFlag,
                                               Holder<String> changeToken,
                                               ContentStream contentStream) {
        RepositoryObject repositoryObject = getObject(repositoryId, objectId.getValue(), null);
        if (repositoryObject != null) {
            Map<String, Object> params = putParam(new HashMap<>(), OBJECT_DATA, repositoryObject);
            putParam(params, CONTENT_STREAM, contentStream);
            listenerManager.notifyListeners(repositoryId, params, AfterUpdateContentStreamObjectHandler.class);
        }
    }

    // Passes the incoming properties with the current type definition; a missing object means no
    // notification.
    public void notifyBeforeUpdateProperties(String repositoryId,
                                             Holder<String> objectId,
                                             Holder<String> changeToken,
                                             Properties properties) {
        RepositoryObject repositoryObject = getObject(repositoryId, objectId.getValue(), null);
        if (repositoryObject != null) {
            TypeDefinition typeDefinition = cmisService.getTypeDefinition(repositoryId, RepositoryObjectUtils.getPropertyIdValue("cmis:objectTypeId", repositoryObject.getProperties()));
            Map<String, Object> params = putParam(new HashMap<>(), TYPE_DEFINITION, typeDefinition);
            putParam(params, PROPERTIES, properties);
            listenerManager.notifyListeners(repositoryId, params, BeforeUpdatePropertiesObjectHandler.class);
        }
    }

    // Listeners receive the reloaded object together with the properties that were submitted for
    // the update.
    public void notifyAfterUpdateProperties(String repositoryId,
                                            Holder<String> objectId,
                                            Holder<String> changeToken,
                                            Properties properties) {
        RepositoryObject repositoryObject = getObject(repositoryId, objectId.getValue(), null);
        if (repositoryObject != null) {
            Map<String, Object> params = putParam(new HashMap<>(), OBJECT_DATA, repositoryObject);
            putParam(params, PROPERTIES, properties);
            listenerManager.notifyListeners(repositoryId, params, AfterUpdatePropertiesObjectHandler.class);
        }
    }

    // Combines the property and content-stream cases: type definition, incoming properties and
    // incoming content stream.
    public void notifyBeforeUpdateObject(String repositoryId,
                                         Holder<String> objectId,
                                         Boolean overwriteFlag,
                                         Holder<String> changeToken,
                                         Properties properties,
                                         ContentStream contentStream) {
        RepositoryObject repositoryObject = getObject(repositoryId, objectId.getValue(), null);
        if (repositoryObject != null) {
            TypeDefinition typeDefinition = cmisService.getTypeDefinition(repositoryId, RepositoryObjectUtils.getPropertyIdValue("cmis:objectTypeId", repositoryObject.getProperties()));
            Map<String, Object> params = putParam(new HashMap<>(), TYPE_DEFINITION, typeDefinition);
            putParam(params, PROPERTIES, properties);
            putParam(params, CONTENT_STREAM, contentStream);
            listenerManager.notifyListeners(repositoryId, params, BeforeUpdateObjectHandler.class);
        }
    }

    // Listeners get the reloaded object plus the submitted properties and content stream.
    public void notifyAfterUpdateObject(String repositoryId,
                                        Holder<String> objectId,
                                        Boolean overwriteFlag,
                                        Holder<String> changeToken,
                                        Properties properties,
                                        ContentStream contentStream) {
        RepositoryObject repositoryObject = getObject(repositoryId, objectId.getValue(), null);
        if (repositoryObject != null) {
            Map<String, Object> params = putParam(new HashMap<>(), OBJECT_DATA, repositoryObject);
            putParam(params, PROPERTIES, properties);
            putParam(params, CONTENT_STREAM, contentStream);
            listenerManager.notifyListeners(repositoryId, params, AfterUpdateObjectHandler.class);
        }
    }

    // Generated content sends nothing. Otherwise the reverted version is loaded to find its
    // cmis:versionSeriesId, the latest version of that series is fetched, and listeners registered
    // for AfterUpdateObjectHandler are notified as if the object had been updated.
    public void notifyAfterRevertVersion(String repositoryId, String revertVersionId, String versionLabel, boolean isGeneratedContent) {
        if (!isGeneratedContent) {
            RepositoryObject repositoryObject = getObject(repositoryId, revertVersionId, null);
            if (repositoryObject == null) {
                return;
            }
            String versionSeriesId = CmisMapper.getStringProperty(repositoryObject, "cmis:versionSeriesId");
            ObjectData latestObjectData = cmisService.getObjectOfLatestVersion(repositoryId, revertVersionId, versionSeriesId, true, null, false, IncludeRelationships.NONE, null);
            Map<String, Object> params = putParam(new HashMap<>(), OBJECT_DATA, latestObjectData);
            // Properties and content are taken from the latest version rather than from the
            // reverted one; the content stream needs a separate fetch by the latest version's id
            // because the object data does not carry it.
            putParam(params, PROPERTIES, latestObjectData.getProperties());
            putParam(params, CONTENT_STREAM, getContentStream(repositoryId, latestObjectData.getId()));
            listenerManager.notifyListeners(repositoryId, params, AfterUpdateObjectHandler.class);
        }
    }

    // The map holds the type definition and both folder ids; the stored object itself is not
    // included.
    public void notifyBeforeMove(String repositoryId, Holder<String> objectId, String targetFolderId, String sourceFolderId) {
        RepositoryObject repositoryObject = getObject(repositoryId, objectId.getValue(), null);
        if (repositoryObject != null) {
            TypeDefinition typeDefinition = cmisService.getTypeDefinition(repositoryId, RepositoryObjectUtils.getPropertyIdValue("cmis:objectTypeId", repositoryObject.getProperties()));
            Map<String, Object> params = putParam(new HashMap<>(), TYPE_DEFINITION, typeDefinition);
            putParam(params, SOURCE_FOLDER_ID, sourceFolderId);
            putParam(params, TARGET_FOLDER_ID, targetFolderId);
            listenerManager.notifyListeners(repositoryId, params, BeforeMoveObjectHandler.class);
        }
    }

    public void notifyAfterMove(String repositoryId, Holder<String> objectId, String targetFolderId, String sourceFolderId) {
        // Unlike the other lookups, this calls cmisService directly and passes "*" as the final
        // argument where the getObject helper passes null, so the reloaded object is fetched with
        // different options.
        RepositoryObject repositoryObject = cmisService.getObject(repositoryId, objectId.getValue(), null, false, null, "*");
        if (repositoryObject != null) {
            Map<String, Object> params = putParam(new HashMap<>(), OBJECT_DATA, repositoryObject);
            putParam(params, SOURCE_FOLDER_ID, sourceFolderId);
            putParam(params, TARGET_FOLDER_ID, targetFolderId);
            listenerManager.notifyListeners(repositoryId, params, AfterMoveObjectHandler.class);
        }
    }

    // Shared lookup used by most notifications; only the relationship option varies, and callers
    // treat a null result as "send nothing".
    private RepositoryObject getObject(String repoId, String objectId, IncludeRelationships includeRelationships) {
        return cmisService.getObject(repoId, objectId, null, false, includeRelationships, null);
    }

    // Fetches the stored content of an object, passing null for every optional argument.
    private ContentStream getContentStream(String repositoryId, String objectId) {
        return cmisService.getContentStream(repositoryId, objectId, null, null, null);

    }

    // Returns the same map so a call can start from new HashMap and keep adding entries; a null
    // map is returned unchanged. Null values are still stored, so a listener can find a key
    // present with a null value, for example CONTENT_STREAM when no content was supplied.
    private Map<String, Object> putParam(Map<String, Object> map, String paramName, Object obj) {
        if (map != null) {
            map.put(paramName, obj);
        }
        return map;
    }
}
