/*
 * Manages the stored renditions of repository objects. It loads object records through the object
 * DAO and asks a rendition service to generate renditions from an object's content. The produced
 * bytes are written through the content stream DAO, and the rendition records are attached to the
 * object. Creating, updating or deleting a document's renditions also rebuilds its parent's
 * renditions through executeParentCreate. Reads apply a rendition filter plus skip and max item
 * paging. The three DAOs are injected by setters and must be set before the methods that use them
 * are called.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.ContentRendition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.rendition.service.RenditionService;
import com.galdalor.portal.contentservices.repository.dao.ContentStreamDao;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.dao.RenditionDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RenditionDataImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.service.api.RenditionBusinessService;
import com.galdalor.portal.contentservices.repository.util.CmisUtils;
import com.galdalor.portal.contentservices.util.FilterUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class RenditionBusinessServiceImpl implements RenditionBusinessService {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ObjectServiceImpl.class);

    private RenditionDao renditionDao;
    private ObjectDataDao objectDataDao;
    private ContentStreamDao contentStreamDao;

    @Override
    public void deleteAllRenditions() {
        renditionDao.deleteAll();
    }

    /**
     * Builds a new record keyed by the owning object's id and the generated rendition's stream id,
     * then fills it through copyRenditionData.
     */
    private RenditionDataImpl createRenditionData(ObjectData objectData, RenditionData rendition) {
        RenditionDataImpl renditionData;
        renditionData = new RenditionDataImpl(objectData.getId(), rendition.getStreamId());

        return copyRenditionData(objectData, rendition, renditionData);
    }

    /**
     * Copies size, kind, mime type and title from the generated rendition, then lets CmisMapper
     * derive the file path from the owning object; contentRendition must be a RenditionDataImpl or
     * the cast throws ClassCastException.
     */
    private RenditionDataImpl copyRenditionData(ObjectData objectData, RenditionData rendition, ContentRendition contentRendition) {
        RenditionDataImpl renditionData = (RenditionDataImpl) contentRendition;

        renditionData.setLength(rendition.getBigLength());
        renditionData.setHeight(rendition.getBigHeight());
        renditionData.setWidth(rendition.getBigWidth());
        renditionData.setKind(rendition.getKind());
        renditionData.setMimeType(rendition.getMimeType());
        renditionData.setTitle(rendition.getTitle());

        CmisMapper.setRenditionFilePath(objectData, renditionData);
        return renditionData;
    }

    @Override
    public ContentStream getRenditionContentStream(String objectId, String streamId) {
        // Returns null both when no record exists for the object and stream ids and when the
        // stored stream cannot be opened; the IOException is logged, not rethrown, and the caller
        // owns the returned open stream.
        RenditionDataImpl rndData = (RenditionDataImpl) renditionDao.getRendition(objectId, streamId);
        if (rndData != null) {
            ContentStreamImpl cs = new ContentStreamImpl();
            cs.setMimeType(rndData.getMimeType());
            cs.setLength(rndData.getBigLength());
            cs.setFileName(rndData.getFilePath());
            try {
                InputStream inputStream = contentStreamDao.getInputStream(rndData);
                cs.setStream(inputStream);
                return cs;
            } catch (IOException e) {
                LOGGER.error(LogEvents.ERROR.INPUT_STREAM_OPENING_ERROR, e);
            }
        }
        return null;
    }

    @Override
    public void setRenditionPath(final RepositoryObject objectData) {
        // Passes a null filter, max items and skip count so every rendition is fetched;
        // getRenditions returns null for a missing object or an empty list, hence the null check
        // before recomputing each path against the given object.
        List<RenditionData> renditions = getRenditions(objectData.getRepositoryId(), objectData.getId(), null, null, null);
        if (renditions != null) {
            for (RenditionData rendition : renditions) {
                CmisMapper.setRenditionFilePath(objectData, (RenditionDataImpl) rendition);
            }
        }
    }

    @Override
    public List<RenditionData> getRenditions(String repositoryId, String objectId, String renditionFilter, BigInteger maxItems, BigInteger skipCount) {
        // The "cmis:none" filter returns null before any database lookup.
        if (renditionFilter != null && renditionFilter.equals("cmis:none")) {
            return null;
        }

        RepositoryObject objectData = objectDataDao.getObjectByObjectId(repositoryId, objectId);

        if (objectData == null) {
            LOGGER.warn(LogEvents.WARN.OBJECT_NOT_FOUND_WARNING, new Object[]{objectId});
            return null;
        }

        List<RenditionData> renditionDataList = objectData.getRenditions();

        // An object without renditions yields null, while one whose renditions all fail the filter
        // yields an empty list.
        if (renditionDataList != null && !renditionDataList.isEmpty()) {

            List<RenditionData> resultList = new ArrayList<>();
            Set<String> filters = FilterUtil.splitFilter(renditionFilter, false);

            // Paging is applied to the unfiltered list before filtering, so a page may hold fewer
            // than maxItems matches; with 10 renditions, skip 2 and max items 3, only indexes 2, 3
            // and 4 are examined and only those passing the filter are kept.
            int skip = FilterUtil.skipCount(skipCount);

            // A skip count at or past the list size returns an empty list.
            if (skip < renditionDataList.size()) {

                for (int i = skip; i < Math.min(skip + FilterUtil.maxItems(maxItems), renditionDataList.size()); i++) {
                    RenditionData renditionData = renditionDataList.get(i);
                    if (FilterUtil.isRenditionIncluded(filters, renditionData)) {
                        resultList.add(renditionData);
                    }
                }
            }

            return resultList;
        }

        return null;
    }

    @Override
    public void createRendition(String repositoryId, RenditionService renditionService, ObjectData objectData) {

        // Only the id of the passed ObjectData is used; the stored entity is reloaded and cast to
        // RepositoryObjectImpl, which is what the internal helpers need.
        RepositoryObjectImpl repositoryObjectDataImpl = (RepositoryObjectImpl) objectDataDao.getObjectByObjectId(repositoryId, objectData.getId());
        createRenditionInternal(repositoryId, renditionService, repositoryObjectDataImpl);

        RepositoryObject parent = CmisUtils.getParent(repositoryObjectDataImpl, objectDataDao);

        if (parent != null) {
            // The parent's properties are initialized before the service reads it; old parent
            // renditions of this kind are removed only when the service returns a non-null map, so
            // an empty map clears them and stores nothing.
            parent.initializeProperties(null, true);
            Map<RenditionData, OutputStream> parentRenditions = renditionService.executeParentCreate(parent);
            if (parentRenditions != null) {

                deleteRenditionInternal(renditionService, (RepositoryObjectImpl) parent);

                for (Entry<RenditionData, OutputStream> entry : parentRenditions.entrySet()) {
                    RenditionDataImpl renditionData = createRenditionData(parent, entry.getKey());
                    storeRendition(repositoryId, parent.getId(), renditionData, renditionData.getTitle(), entry.getValue());
                }
            }
        }
    }

    @Override
    public void updateRendition(String repositoryId, RenditionService renditionService, ObjectData objectData) {
        RepositoryObjectImpl objectDataImpl = (RepositoryObjectImpl) objectDataDao.getObjectByObjectId(repositoryId, objectData.getId());
        updateRenditionInternal(repositoryId, renditionService, objectDataImpl);
    }

    @Override
    public void deleteRendition(String repositoryId, RenditionService renditionService, ObjectData objectData) {
        RepositoryObjectImpl objectDataImpl = (RepositoryObjectImpl) objectDataDao.getObjectByObjectId(repositoryId, objectData.getId());
        deleteRenditionInternal(renditionService, objectDataImpl);

        RepositoryObject parent = CmisUtils.getParent(objectDataImpl, objectDataDao);

        if (parent != null) {
            parent.initializeProperties(null, true);
            // Unlike createRendition, the parent is rebuilt only if it already has renditions, and
            // its old renditions of this kind are deleted before generation, so they are gone even
            // when the service returns null or an empty map.
            if (CollectionUtils.isNotEmpty(parent.getRenditions())) {
                deleteRenditionInternal(renditionService, (RepositoryObjectImpl) parent);
                Map<RenditionData, OutputStream> parentRenditions = renditionService.executeParentCreate(parent);
                if (MapUtils.isNotEmpty(parentRenditions)) {
                    for (Entry<RenditionData, OutputStream> entry : parentRenditions.entrySet()) {
                        RenditionDataImpl renditionData = createRenditionData(parent, entry.getKey());
                        storeRendition(repositoryId, parent.getId(), renditionData, renditionData.getTitle(), entry.getValue());
                    }
                }
            }
        }
    }


    /**
     * If the source content stream cannot be opened, the IOException is logged, renditions stays
     * null and nothing is stored; the method still returns normally.
     */
    private void createRenditionInternal(String repositoryId, RenditionService renditionService, RepositoryObjectImpl objectDataImpl) {
        objectDataImpl.initializeProperties(null, true);

        Map<RenditionData, OutputStream> renditions = null;
        try {
            renditions = renditionService.executeCreate(objectDataImpl, contentStreamDao.getInputStream(objectDataImpl));
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.IO_EXCEPTION_ERROR, e);
        }

        if (renditions != null) {
            // Each entry is one rendition: the key carries its metadata and the value holds the
            // generated bytes.
            for (Entry<RenditionData, OutputStream> entry : renditions.entrySet()) {
                RenditionDataImpl renditionData = createRenditionData(objectDataImpl, entry.getKey());
                storeRendition(repositoryId, objectDataImpl.getId(), renditionData, renditionData.getTitle(), entry.getValue());
            }
        }
    }


    private void updateRenditionInternal(String repositoryId, RenditionService renditionService, RepositoryObjectImpl objectDataImpl) {

        // delete rendition for the document
        deleteRenditionInternal(renditionService, objectDataImpl);

        // delete rendition for the parent folder
        RepositoryObject parentObject = CmisUtils.getParent(objectDataImpl, objectDataDao);
        // The parent is reloaded by id as a RepositoryObjectImpl; a null parent is passed on
        // unchanged because deleteRenditionInternal ignores null.
        RepositoryObjectImpl parent = parentObject == null ? null : (RepositoryObjectImpl) objectDataDao.getObjectByObjectId(repositoryId, parentObject.getId());
        deleteRenditionInternal(renditionService, parent);

        // createRendition reloads the document by id and regenerates renditions for both the
        // document and its parent, replacing the ones deleted above.
        createRendition(repositoryId, renditionService, objectDataImpl);

    }

    /**
     * Deletes the renditions of an Object Data Item that belong to the given rendition service's kind.
     * @param renditionService the Rendition Service
     * @param objectDataImpl the object data who's rendition needs to be deleted.
     */
    protected void deleteRenditionInternal(RenditionService renditionService, RepositoryObjectImpl objectDataImpl) {

        // A null object is a no-op.
        if (objectDataImpl != null) {
            List<RenditionData> renditionDatas = objectDataImpl.getRenditions();
            List<RenditionData> renditionsToDelete = new ArrayList<>();

            for (RenditionData renditionData : renditionDatas) {
                try {

                    RenditionDataImpl renditionDataImpl = (RenditionDataImpl) renditionData;
                    // Renditions without a kind are left in place, and only those whose kind
                    // equals the service engine's kind are removed.
                    if (renditionData.getKind() == null) {
                        LOGGER.debug("rendition service of rendition (id: '" + renditionDataImpl.getObjectId() + "') can't be determined because " +
                                "'kind' property is unknown (null). Delete rendition manually and check rendition services implementations for " +
                                "property 'kind'.");
                    } else if (renditionData.getKind().equals(renditionService.getRenditionEngine().getKind())) {
                        // The stored stream is deleted before the record; if that throws
                        // IOException, the record and list entry stay, the error is logged and the
                        // loop moves on to the next rendition.
                        contentStreamDao.delete(renditionDataImpl);
                        renditionDao.delete(renditionDataImpl);
                        renditionsToDelete.add(renditionDataImpl);
                    }
                } catch (IOException e) {
                    LOGGER.error(LogEvents.ERROR.RENDITION_STREAM_DELETE_ERROR, new Object[]{renditionData.getStreamId()});
                }
            }

            // Removing entries after the loop instead of inside it keeps the iterated list
            // unmodified during iteration; the object is persisted only when at least one
            // rendition was removed.
            if (CollectionUtils.isNotEmpty(renditionsToDelete)) {
                for (RenditionData renditionDataToDelete : renditionsToDelete) {
                    objectDataImpl.getRenditions().remove(renditionDataToDelete);
                }

                objectDataDao.update(objectDataImpl);
            }
        }
    }

    /**
     * Reloads the object by id, so a missing object fails with a NullPointerException, and
     * outStream must be a ByteArrayOutputStream or the cast throws.
     */
    private void storeRendition(String repositoryId, String objectId, RenditionDataImpl renditionData, String renditionTitle, OutputStream outStream) {
        RepositoryObjectImpl objDataImpl = (RepositoryObjectImpl) objectDataDao.getObjectByObjectId(repositoryId, objectId);
        // Property initialization is given a filter holding only cmis:creationDate.
        objDataImpl.initializeProperties(new HashSet<>(Arrays.asList(new String[]{"cmis:creationDate"})), false);

        ContentStreamImpl contentStream = new ContentStreamImpl();
        // The generated bytes are copied into memory and their count becomes the declared length,
        // so 2048 bytes give a length of 2048.
        byte[] bytes = ((ByteArrayOutputStream) outStream).toByteArray();
        contentStream.setLength(BigInteger.valueOf(bytes.length));
        contentStream.setStream(new ByteArrayInputStream(bytes));
        // Content is written before the rendition is linked to the object in both directions and
        // the object is persisted.
        contentStreamDao.createRenditionContent(objDataImpl, renditionData, contentStream);

        objDataImpl.addRendition(renditionData);
        renditionData.setObjectData(objDataImpl);
        renditionData.setTitle(renditionTitle);

        objectDataDao.update(objDataImpl);
    }


    /**
     * Setter used to inject the DAO; renditionDao is needed by deleteAllRenditions,
     * getRenditionContentStream and rendition deletion.
     */
    public void setRenditionDao(RenditionDao renditionDao) {
        this.renditionDao = renditionDao;
    }

    public void setContentStreamDao(ContentStreamDao contentStreamDao) {
        this.contentStreamDao = contentStreamDao;
    }

    public void setObjectDataDao(ObjectDataDao objectDataDao) {
        this.objectDataDao = objectDataDao;
    }
}
