package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.ObjectContent;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.ObjectContentImpl;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.StatelessSession;

/**
 * Detaches a persistent ObjectContent from the session and manages the opening
 * and closing of streams. All sql-streams require an open session (hibernate).
 * The content is fetched through the DAO, or through a stateless session when
 * no current session is available.
 */
public class HibernateAwareObjectContentInputStream
    extends InputStream
{
  /**
   * Lazily opens blob content and owns any stateless session it opens, closing it on close or
   * finalize.
   */
  private static final StrictLogger LOGGER = LoggerFactory.CS.logger(HibernateAwareObjectContentInputStream.class);

  private final ContentStreamHibernateDao dao;

  private ObjectContent objectContent;

  private InputStream proxiedStream = null;

  private StatelessSession statelessSession = null;

  /**
   * Constructor.
   * 
   * @param dao
   *          the contentstream dao.
   * @param objectContent
   *          the object content with stream to detach.
   */
  public HibernateAwareObjectContentInputStream(ContentStreamHibernateDao dao,
      ObjectContent objectContent)
  {
    this.dao = dao;
    this.objectContent = objectContent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int read() throws IOException
  {
    // Every read goes through the lazily opened stream, so the first read does the database work
    // and raises its errors.
    return getProxiedStream().read();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int read(byte[] b) throws IOException
  {
    return getProxiedStream().read(b);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    return getProxiedStream().read(b, off, len);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long skip(long n) throws IOException
  {
    return getProxiedStream().skip(n);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset() throws IOException
  {
    // mark is not delegated, so reset relies on whatever mark the inner stream already has.
    getProxiedStream().reset();
  }

  /**
   * Synchronized so concurrent first reads open only one inner stream.
   */
  private synchronized InputStream getProxiedStream() throws IOException
  {
    if (this.proxiedStream == null)
    {
      proxiedStream = this.initializeStream();
    }
    return proxiedStream;
  }

  private InputStream initializeStream() throws IOException
  {

    try
    {
      // The content is fetched from the database only on first read.
      InputStream stream = getOrFetchObjectContent().getContentAsStream();
      if (stream == null)
      {
        LOGGER.error(LogEvents.ERROR.OBJECT_INPUT_STREAM_IS_NULL_ERROR, objectContent.getId());
        throw new IOException("No content stream data");
      }
      else
      {
        return stream;
      }
    }
    catch (HibernateException ex)
    {
      LOGGER.error(LogEvents.ERROR.OBJECT_DATA_INPUT_STREAM_DOESNT_EXIST_ERROR, objectContent.getId());
      throw new IOException("Can not initialize content object for stream", ex);
    }
    catch (SQLException ex)
    {
      LOGGER.error(LogEvents.ERROR.OBJECT_DATA_INPUT_STREAM_DOESNT_EXIST_ERROR, objectContent.getId(), ex);
      throw new IOException("Failed reading BLOB", ex);
    }

  }

  private ObjectContent getOrFetchObjectContent() throws HibernateException
  {
    Session session;
    try
    {
      session = dao.getSessionFactory().getCurrentSession();
    }
    catch (HibernateException ex)
    {
      // no current session available, fetch the content with a stateless
      // session that is closed together with this stream.
      LOGGER.debug("Trying to open new stateless sessions for the content stream {}",
          objectContent.getId());
      // This session stays open until close, because the blob stream reads through its connection.
      this.statelessSession = dao.getSessionFactory().openStatelessSession();
      return (ObjectContent) statelessSession.get(ObjectContentImpl.class, objectContent.getId());
    }
    // reuse the current session
    if (!session.contains(objectContent))
    {
      // not attached, refetch!
      objectContent = dao.find(objectContent.getId());
    }

    // reload the content state from the database.
    session.refresh(objectContent);
    // The refreshed entity replaces the field so later log lines use the attached copy.
    return objectContent;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws IOException
  {
    // The session is closed even when closing the inner stream fails.
    try
    {
      if (proxiedStream != null)
      {
        proxiedStream.close();
      }
    }
    finally
    {
      closeSessionIfCreated();
    }

  }

  private void closeSessionIfCreated()
  {
    if (this.statelessSession != null)
    {
      try
      {
        LOGGER.debug("Closing stateless session for content stream {}", objectContent.getId());
        this.statelessSession.close();
        // Cleared so a second close or finalize does not close it again.
        statelessSession = null;
      }
      catch (HibernateException ex)
      {
        // ignore
        LOGGER.debug("Ignoring stateless session close exception", ex);
      }
    }
  }

  /**
   * Last resort for streams never closed by the caller; timing is up to the garbage collector.
   */
  @Override
  protected void finalize() throws Throwable
  {
    // just in case the close is not done properly
    closeSessionIfCreated();
    super.finalize();
  }
}
