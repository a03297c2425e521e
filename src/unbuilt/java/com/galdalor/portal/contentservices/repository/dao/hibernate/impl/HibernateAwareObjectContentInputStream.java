/*
 * Acts as an InputStream that postpones loading a content blob until the first read, skip or
 * reset, then forwards each of those calls to the blob's stream. On first use it takes the DAO's
 * current session, reloading the content if that session does not hold it and refreshing it. If no
 * current session can be obtained, it fetches the row through a new stateless session that stays
 * open until close. Closing releases the blob stream and then any stateless session this stream
 * opened.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.contentservices.model.ObjectContent;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.ObjectContentImpl;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateAwareObjectContentInputStream extends InputStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(HibernateAwareObjectContentInputStream.class);

    private final ContentStreamHibernateDao dao;
    /**
     * Not final because getOrFetchObjectContent may swap in the instance loaded from the session.
     */
    private ObjectContent objectContent;
    private InputStream proxiedStream = null;
    private StatelessSession statelessSession = null;

    public HibernateAwareObjectContentInputStream(final ContentStreamHibernateDao dao, final ObjectContent objectContent) {
        this.dao = dao;
        this.objectContent = objectContent;
    }

    @Override
    public int read() throws IOException {
        return getProxiedStream().read();
    }

    @Override
    public int read(final byte[] b) throws IOException {
        return this.getProxiedStream().read(b);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        return this.getProxiedStream().read(b, off, len);
    }

    @Override
    public long skip(final long n) throws IOException {
        return this.getProxiedStream().skip(n);
    }

    @Override
    public void reset() throws IOException {
        getProxiedStream().reset();
    }

    /**
     * Synchronized so that concurrent first reads open just one underlying stream.
     */
    private synchronized InputStream getProxiedStream() throws IOException {
        if (proxiedStream == null) {
            proxiedStream = initializeStream();
        }
        return proxiedStream;
    }

    /**
     * Turns a null blob stream and Hibernate or SQL failures into IOException, the only checked
     * exception InputStream methods may throw.
     */
    private InputStream initializeStream() throws IOException {
        InputStream inputStream;

        try {
            ObjectContent obj = getOrFetchObjectContent();
            inputStream = obj.getContentAsStream();

            if (inputStream == null) {
                LOGGER.error("Input stream is null for object: [{}]", objectContent.getId());
                throw new IOException("No content stream data");
            }
        } catch (HibernateException e) {
            LOGGER.error("can't get input stream for object: [{}].", objectContent.getId());
            throw new IOException("Can not initialize content object for stream", e);
        } catch (SQLException e) {
            LOGGER.error("can't get input stream for object: [{}].", objectContent.getId(), e);
            throw new IOException("Failed reading BLOB", e);
        }

        return inputStream;
    }

    private ObjectContent getOrFetchObjectContent() {
        Session session;

        try {
            session = dao.getSessionFactory().getCurrentSession();
        } catch (HibernateException e) { // NOSONAR
            LOGGER.debug("Trying to open new stateless sessions for the content stream {}", objectContent.getId(), e);

            // The stateless session is kept in a field and left open, since the blob stream it
            // returns is read after this method ends; close releases it.
            statelessSession = dao.getSessionFactory().openStatelessSession(); //NOSONAR
            return (ObjectContent) statelessSession.get(ObjectContentImpl.class, objectContent.getId());
        }

        // A detached instance is reloaded through the DAO, and refresh then re-reads its state
        // from the database before the blob is opened.
        if (!session.contains(objectContent)) {
            objectContent = dao.find(objectContent.getId());
        }
        session.refresh(objectContent);

        return objectContent;
    }

    @Override
    public void close() throws IOException {
        // The finally block makes sure the stateless session is closed even when closing the blob
        // stream throws.
        try {
            if (proxiedStream != null) {
                proxiedStream.close();
            }
        } finally {
            closeSessionIfCreated();
        }
    }

    private void closeSessionIfCreated() {
        if (statelessSession != null) {
            try {
                LOGGER.debug("Closing stateless session for content stream {}", objectContent.getId());
                statelessSession.close();
                // Clearing the field makes a second close a no-op for the session.
                statelessSession = null;
            } catch (HibernateException e) { // NOSONAR
                LOGGER.debug("Ignoring stateless session close exception", e);
            }
        }
    }

}
