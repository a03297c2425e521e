/*
 * Stores and reads the binary content of repository objects through Hibernate, keeping each
 * object's bytes as a Blob inside an ObjectContent entity. Writes either go through store, which
 * fills a blob from a ContentStream and attaches it to the object, or through
 * createContent(InputStream), which saves a free-standing content row and hands back a holder
 * whose id updateContentStream later writes into the object's row with native SQL. Reads either
 * query the object joined with its content and open the blob stream at once, or wrap the content
 * in a HibernateAwareObjectContentInputStream that loads it on first read. Every write uses the
 * session factory's current session, so callers need one bound.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.model.ContentHolder;
import com.galdalor.portal.contentservices.model.ObjectContent;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryObjectCompositeKey;
import com.galdalor.portal.contentservices.repository.dao.ContentStreamDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.ObjectContentImpl;
import com.galdalor.portal.contentservices.repository.exception.DataStoreException;
import com.galdalor.portal.contentservices.repository.util.CmisUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;

public class ContentStreamHibernateDao extends AbstractHibernateDao<ObjectContent, Long>
        implements ContentStreamDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentStreamHibernateDao.class);

    /**
     * Sets entityClass to ObjectContentImpl, the concrete entity that the inherited find,
     * deleteById, create and update calls in this class work on.
     */
    @Autowired
    public ContentStreamHibernateDao(SessionFactory sessionFactory) {
        setSessionFactory(sessionFactory);
        entityClass = ObjectContentImpl.class;
    }

    @Override
    public void deleteContent(RepositoryObject objectData) {
        if (objectData.getObjectContent() != null) {
            LOGGER.debug("deleting content for ({})", objectData);
            deleteById(objectData.getObjectContent().getId());
            objectData.setObjectContent(null);
        } else {
            LOGGER.debug("no object content found for {}, skipping delete.", objectData);
        }
    }

    @Override
    public InputStream getInputStream(RepositoryObject repositoryObject) {
        ObjectContent objectContent = repositoryObject.getObjectContent();
        if (objectContent != null) {
            if (objectContent.hasContent()) {
                objectContent = find(objectContent.getId());
                if (objectContent != null) {
                    return new HibernateAwareObjectContentInputStream(this, objectContent);
                }
            }
        }
        return null;
    }

    @Override
    public Map<RepositoryObjectCompositeKey, String> loadContentAsString(Collection<RepositoryObject> repositoryObjects) {
        Set<String> allIds = repositoryObjects.stream()
                .map(ObjectData::getId)
                .collect(Collectors.toSet());
        Set<String> repoIds = repositoryObjects.stream()
                .map(RepositoryObject::getRepositoryId)
                .collect(Collectors.toSet());
        final String whereClauseIds = "entity.objectId in (:allIds)"; //NOSONAR
        final String whereClauseRepoIds = "entity.repositoryId in (:repoIds)"; //NOSONAR
        Map<String, Object> map = new HashMap<>();
        map.put("allIds", allIds);
        map.put("repoIds", repoIds);
        Collection<RepositoryObject> contentObjects = query("SELECT entity FROM RepositoryObjectImpl entity join fetch entity.objectContent c where " + whereClauseIds + " AND " + whereClauseRepoIds, map, 0, 0, null);

        return contentObjects.stream()
                .filter(content -> Objects.nonNull(content.getObjectContent()))
                .collect(Collectors.toMap(
                        RepositoryObject::getCompositeKey,
                        content -> content.getObjectContent().getContentAsString()
                ));
    }

    @Override
    public Optional<InputStream> getContentStream(Document document) {
        final String whereClauseId = "entity.objectId = :objectId"; //NOSONAR
        final String whereClauseRepoId = "entity.repositoryId = :repositoryId"; //NOSONAR
        Map<String, Object> map = new HashMap<>();
        map.put("objectId", document.id());
        map.put("repositoryId", document.repositoryId());
        Collection<RepositoryObject> contentObjects = query("SELECT entity FROM RepositoryObjectImpl entity join fetch entity.objectContent c where " + whereClauseId + " and " + whereClauseRepoId, map, 1, 0, null);

        return contentObjects.stream()
                .findFirst()
                .map(RepositoryObject::getObjectContent)
                .filter(ObjectContent::hasContent)
                .map(objectContent -> readInputStream(document, objectContent));
    }

    @Override
    @Cacheable("contentStream")
    public byte[] getContentBytes(Document document) {
        Optional<InputStream> contentStream = getContentStream(document);
        return contentStream.map(inputStream -> {
            // Try-with-resources closes the blob stream on both success and failure.
            try (InputStream is = inputStream) {
                return IOUtils.toByteArray(is);
            } catch (IOException e) {
                LOGGER.error("Exception while determining content stream length. Message {}", document.id());
                throw new CmisRuntimeException("Failed read stream of object " + document.id(), e);
            }
        }).orElseGet(() -> new byte[]{});
    }

    /**
     * Turns the checked SQLException into an unchecked CmisRuntimeException so this can run inside
     * the Optional.map lambda in getContentStream.
     */
    private InputStream readInputStream(Document document, ObjectContent objectContent) {
        try {
            return objectContent.getContentAsStream();
        } catch (SQLException e) {
            LOGGER.error("Exception while determining content stream length. Message {}", document.id());
            throw new CmisRuntimeException("Failed read stream of object " + document.id(), e);
        }
    }

    @Override
    public long createContent(RepositoryObject repositoryObject, ContentStream contentStream) {
        LOGGER.debug("creating content in database for obj {}", repositoryObject);
        return store(repositoryObject, contentStream);
    }

    @Override
    public ContentHolder createContent(InputStream contentStream) {
        ObjectContent objectContent = new ObjectContentImpl();

        Session currentSession = getSessionFactory().getCurrentSession();
        // Starts from an empty blob and writes from position 1, because JDBC blob positions are
        // 1-based.
        Blob blob = Hibernate.getLobCreator(currentSession).createBlob(new byte[0]);
        try (final OutputStream outputStream = blob.setBinaryStream(1)) {
            IOUtils.copyLarge(contentStream, outputStream);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException(e);
        }
        objectContent.setContent(blob);
        create(objectContent);

        // Flushing sends the insert to the database before the holder is handed out, so a later
        // native update that refers to the id finds the row.
        currentSession.flush();

        // The id is read from objectContent on every call and cast unchecked to whatever type the
        // caller assigns it to, such as Long.
        return new ContentHolder() {
            @Override
            public <T> T id() {
                return (T) objectContent.getId();
            }
        };
    }

    @Override
    public long updateContent(RepositoryObject repositoryObject, ContentStream contentStream) {
        LOGGER.debug("updating content in database for obj {}", repositoryObject);
        return store(repositoryObject, contentStream);
    }

    private long store(RepositoryObject repositoryObject, ContentStream content) {
        // Returns 0 without writing when CmisUtils rules the content not storable.
        if (!CmisUtils.isRepositoryObjectContentStorable(repositoryObject, content)) {
            return 0;
        }

        try (InputStream contentStream = content.getStream()) {
            Session currentSession = getSessionFactory().getCurrentSession();
            Blob blob = Hibernate.getLobCreator(currentSession).createBlob(new byte[0]);
            try (final OutputStream outputStream = blob.setBinaryStream(1)) {
                // An empty stream returns 0 before the object is touched, so on update an empty
                // upload leaves the old bytes in place.
                if (IOUtils.copyLarge(contentStream, outputStream) == 0) {
                    return 0;
                }
            }

            ObjectContent newContentStream = repositoryObject.getObjectContent();
            // Existing content is overwritten and updated in place. A new ObjectContentImpl is
            // only attached to repositoryObject and is not passed to create here.
            if (newContentStream != null) {
                newContentStream.setContent(blob);
                update(newContentStream);
            } else {
                newContentStream = new ObjectContentImpl();
                newContentStream.setContent(blob);
                repositoryObject.setObjectContent(newContentStream);
            }

            // flush so the stored content is written before its length is read
            currentSession.flush();
            return newContentStream.getContentLength();
        } catch (SQLException | HibernateException | IOException e) {
            // SQL, Hibernate and I/O failures are all rethrown as DataStoreException.
            LOGGER.error("Failed to store content for object: [{}]", repositoryObject.getName());
            throw new DataStoreException("Failed to store content for object: [{}]", repositoryObject.getName(), e);
        }
    }

    @Override
    public void updateContentStream(Document document, ContentHolder holder) {
        NativeQuery update = sessionFactory.getCurrentSession().createSQLQuery("update object_data set csId = ? where objectId = ? and repositoryId = ?");
        update.setParameter(1, holder.id());
        update.setParameter(2, document.id());
        update.setParameter(3, document.repositoryId());
        update.executeUpdate();
    }
}
