/*
 * Stores, reads, replaces and deletes the content of repository objects and their renditions,
 * keeping each piece of content either as an ObjectContentImpl blob entity in the database or as a
 * file under fsRootLocation. New content goes to the database when its declared length is below
 * maxSize and to a file otherwise. Updates keep whichever place the content already uses, and
 * content that had no stream is written to a file first and then moved into the database if it is
 * small enough. Reads return a lazily opened database stream, a file stream, an empty stream for a
 * zero length property, or null when nothing is found. Database work goes through the current
 * session of the inherited sessionFactory.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.ObjectContent;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.ContentStreamDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.ObjectContentImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RenditionDataImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;
import com.galdalor.portal.contentservices.repository.exception.DataStoreException;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.util.ObjectDataHelper;
import com.galdalor.portal.contentservices.util.PathUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.SQLException;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.hibernate.Hibernate;

public class ContentStreamHibernateDao
    extends AbstractHibernateDao<ObjectContent, Long>
    implements ContentStreamDao
{

  private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ContentStreamHibernateDao.class);

  /**
   * 1,048,576 bytes, used by setMaxSize to turn megabytes into bytes.
   */
  private static final int ONE_MB = 1024 * 1024;

  /**
   * Joined to relative paths by plain string concatenation, so any separator between root and path
   * must already be present in one of them.
   */
  private String fsRootLocation;

  /**
   * Threshold in bytes; only content strictly shorter than this goes to the database. While it
   * stays 0 no length qualifies, so every non-empty stream goes to the file system until
   * setMaxSize is called.
   */
  private long maxSize = 0L;

  public ContentStreamHibernateDao()
  {
    // Replaces the type argument read reflectively by the superclass, so inherited find and get
    // load the mapped implementation class rather than the interface.
    this.entityClass = ObjectContentImpl.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void delete(RenditionDataImpl renditionData) throws IOException
  {
    // Built before the branch but only used when no database stream is linked.
    File file = new File(fsRootLocation + renditionData.getFilePath());
    if (renditionData.getContentStream() != null)
    {
      // delete content stream by id
      this.deleteById(renditionData.getContentStream().getId());
      // Unlinks the deleted entity so the rendition no longer refers to a removed row.
      renditionData.setContentStream(null);
    }
    else
    {
      // try filesystem
      if (file.exists())
      {
        // forceDelete throws an IOException if the file cannot be removed, and it propagates to
        // the caller.
        FileUtils.forceDelete(file);
      }
      else
      {
        // Neither a blob nor a file exists; this is logged with the rendition title but nothing is
        // thrown.
        LOGGER.error(LogEvents.ERROR.RENDITION_CONTENT_STREAM_DELETE_ERROR, renditionData.getTitle());
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void delete(RepositoryObjectImpl objectData) throws IOException
  {
    LOGGER.debug("delete({})", objectData);
    // PathUtil derives the object's relative path; the same expression is used by every
    // file-system method here, so stored and deleted paths match.
    File file = new File(fsRootLocation + PathUtil.getFilesystemPath(objectData));
    if (objectData.getObjectContent() != null)
    {
      // delete blob
      this.deleteById(objectData.getObjectContent().getId());
      objectData.setObjectContent(null);
    }
    else
    {
      // try filesystem
      if (file.exists())
      {
        FileUtils.forceDelete(file);
      }
      else
      {
        // Missing content is normal for objects without a stream, so this case only logs at debug
        // level.
        LOGGER.debug("No contentstream found for {}, skipping delete.", objectData);
      }
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream getInputStream(RenditionDataImpl renditionData) throws IOException
  {

    if (renditionData.getContentStream() != null)
    {
      // Reloads by id so the returned stream wraps a session-loaded entity rather than the
      // detached link.
      ObjectContent objectContent = this.find(renditionData.getContentStream().getId());
      if (objectContent != null)
      {
        return new HibernateAwareObjectContentInputStream(this, objectContent);
      }
    }
    else
    {
      File file = new File(fsRootLocation + renditionData.getFilePath());
      if (file.exists())
      {
        return FileUtils.openInputStream(file);
      }
    }

    // Also reached when a linked id no longer finds an entity.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream getInputStream(RepositoryObjectImpl objectData) throws IOException
  {

    // A zero CONTENT_STREAM_LENGTH property short-circuits to an empty stream without touching
    // database or disk; a missing property or other value falls through.
    if (BigInteger.ZERO.equals(ObjectDataHelper.getPropertyValue(PropertyIds.CONTENT_STREAM_LENGTH,
        objectData.getProperties())))
    {
      // no content just yet. return empty stream
      return new ByteArrayInputStream(new byte[0]);
    }

    // Requires a linked entity that also reports content; an empty linked entity falls to the
    // file-system branch.
    if (hasDBStream(objectData))
    {
      LOGGER.debug("Retrieving content stream from DB for content with path: "
          + objectData.getPath());
      ObjectContent objectContent = this.find(objectData.getObjectContent().getId());
      if (objectContent != null)
      {
        // The wrapper opens the blob only on first read, using the current session or, failing
        // that, a stateless session it closes with the stream.
        return new HibernateAwareObjectContentInputStream(this, objectContent);
      }
    }
    else
    {
      LOGGER.debug("Retrieving content stream from FileSystem for content with path: "
          + objectData.getPath());
      File file = new File(fsRootLocation + PathUtil.getFilesystemPath(objectData));
      if (file.exists())
      {
        return FileUtils.openInputStream(file);
      }
    }
    return null;
  }

  @Override
  public long createContent(RepositoryObjectImpl objectData, ContentStream contentStream)
  {
    long contentStreamLength = 0;
    // A null stream or a length below one stores nothing and returns 0.
    if (contentStream == null || contentStream.getStream() == null || contentStream.getLength() < 1)
    {
      LOGGER.debug("Input stream is null for object: {}", objectData.getName());

    }
    else
    {

      try
      {
        // Example: setMaxSize(5) gives 5,242,880 bytes, so a 1,000,000-byte upload goes to the
        // database and a 6,000,000-byte one to a file.
        if (contentStream.getLength() < maxSize)
        {
          contentStreamLength = this.createContentDB(objectData, contentStream);
        }
        else
        {
          contentStreamLength = this.createContentFS(objectData, contentStream);
        }
      }
      catch (IOException e)
      {
        LOGGER.error(LogEvents.ERROR.OBJECT_CONTENT_CREATION_ERROR, objectData.getName(), e);
        // Checked storage failures are rethrown as DataStoreException after logging with the
        // object name.
        throw new DataStoreException("IOException while storing content", e);
      }
      catch (SQLException sqle)
      {
        LOGGER.error(LogEvents.ERROR.OBJECT_CONTENT_CREATION_ERROR, objectData.getName(), sqle);
        throw new DataStoreException("SQLException while storing content", sqle);
      }
      finally
      {

        try
        {
          // Runs on success and failure alike, so the caller's stream is always closed here.
          contentStream.getStream().close();
        }
        catch (IOException ex)
        {
          LOGGER.error(LogEvents.ERROR.OBJECT_INPUT_STREAM_CLOSING_ERROR);
        }

      }
    }

    return contentStreamLength;
  }

  public long createContentFS(RepositoryObjectImpl objectData, ContentStream contentStream)
      throws IOException
  {
    long contentStreamLength;
    // Any previous file is removed quietly first, so a stale file cannot survive a failed delete
    // check.
    File file = new File(fsRootLocation + PathUtil.getFilesystemPath(objectData));
    if (file.exists())
    {
      // delete if already exists
      FileUtils.deleteQuietly(file);
    }

    // copyInputStreamToFile creates missing parent directories before writing.
    FileUtils.copyInputStreamToFile(contentStream.getStream(), file);
    // Returns the bytes actually written, not the declared length.
    contentStreamLength = file.length();
    return contentStreamLength;

  }

  public long createContentDB(RepositoryObjectImpl objectData, ContentStream contentStream)
      throws SQLException
  {
    long contentStreamLength;

    ObjectContentImpl dbContentStream = new ObjectContentImpl();
    // Replaced by the stream's full contents; the whole content is held in memory before the blob
    // is built.
    byte[] buffer = new byte[0];
    try
    {
      // On a read failure nothing is stored and a DataStoreException is thrown.
      buffer = IOUtils.toByteArray(contentStream.getStream());
    }
    catch (IOException ex)
    {
      LOGGER.warn(LogEvents.WARN.OBJECT_INPUT_STREAM_WARNING);
      LOGGER.debug("Stack trace:", ex);
      throw new DataStoreException("IOException reading content stream", ex);
    }
    // The blob gets the exact buffered length, so it never depends on the declared length.
    InputStream stream = new ByteArrayInputStream(buffer);
    dbContentStream.setContent(sessionFactory.getCurrentSession().getLobHelper()
        .createBlob(stream, buffer.length));
    // Linked to the object before persist, so the object references the entity even if create
    // throws.
    objectData.setObjectContent(dbContentStream);
    this.create(dbContentStream);
    // Read back from the entity so the length reflects the stored blob.
    contentStreamLength = dbContentStream.getContentLength();
    return contentStreamLength;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long createRenditionContent(RepositoryObjectImpl objectData,
      RenditionDataImpl renditionData,
      ContentStream contentStream)
  {
    long contentStreamLength = 0;
    // Same guard as createContent; nothing is stored and 0 is returned.
    if (contentStream == null || contentStream.getStream() == null || contentStream.getLength() < 1)
    {
      LOGGER.warn(LogEvents.WARN.RENDITION_INPUT_STREAM_IS_NULL, renditionData.getTitle());

    }
    else
    {
      try
      {

        if (contentStream.getLength() < maxSize)
        {
          ObjectContentImpl dbContentStream = new ObjectContentImpl();
          // Unlike createContentDB, the original stream and its declared length go straight to the
          // blob without buffering.
          dbContentStream.setContent(sessionFactory.getCurrentSession().getLobHelper()
              .createBlob(contentStream.getStream(), contentStream.getLength()));
          renditionData.setContentStream(dbContentStream);
          this.create(dbContentStream);
          contentStreamLength = dbContentStream.getContentLength();
        }
        else
        {
          // The rendition's own file path is used rather than the object's path.
          File file = new File(fsRootLocation + renditionData.getFilePath());
          if (file.exists())
          {
            // file already exist so likely we are on overwritten so delete
            FileUtils.deleteQuietly(file);
          }

          FileUtils.copyInputStreamToFile(contentStream.getStream(), file);

          contentStreamLength = file.length();
        }

      }
      catch (IOException e)
      {
        LOGGER.error(LogEvents.ERROR.RENDITION_CONTENT_STREAM_CREATION_ERROR, renditionData.getTitle(), e);
        throw new DataStoreException("IOException storing rendition stream", e);
      }
      catch (SQLException sqlex)
      {
        LOGGER.error(LogEvents.ERROR.RENDITION_CONTENT_STREAM_CREATION_ERROR, renditionData.getTitle(),
            sqlex);
        throw new DataStoreException("SQLException storing rendition stream", sqlex);
      }
      finally
      {
        try
        {
          contentStream.getStream().close();
        }
        catch (IOException ex)
        {
          LOGGER.error(LogEvents.ERROR.OBJECT_INPUT_STREAM_CLOSING_ERROR);
        }
      }

    }

    return contentStreamLength;
  }

  @Override
  public long updateContent(RepositoryObject objectData, InputStream inputStream)
  {

    long answer;
    // Assumes the Hibernate implementation; another RepositoryObject type causes a
    // ClassCastException.
    RepositoryObjectImpl objectDataImpl = (RepositoryObjectImpl) objectData;
    if (this.hasDBStream(objectDataImpl))
    {
      answer = this.storeToDB(objectDataImpl, inputStream);
    }
    else if (this.hasFileSystemStream(objectDataImpl))
    {
      // Only reached when no database content exists but the file is present.
      answer = this.storeToFileSystem(objectDataImpl, inputStream);
    }
    else
    { // object WITHOUT a content stream

      // store to the file system first, then move it to the DB when the size
      // is below maximum
      answer = this.storeToFileSystem(objectDataImpl, inputStream);
      // Example: with 5 MB configured, a new 2 MB stream is written to a file, then moved to the
      // database and the file removed; an 8 MB stream stays on disk.
      if (answer < maxSize)
      {
        moveToDb(objectDataImpl);
      }

    }
    return answer;
  }

  /**
   * Helper for store to filesystem
   * 
   * @param object
   *          the object to store the content for
   * @param inputStream
   *          the content to store
   * @return the size of the stored file
   */
  protected long storeToFileSystem(RepositoryObjectImpl object, InputStream inputStream)
  {
    long answer;
    File file = new File(fsRootLocation + PathUtil.getFilesystemPath(object));
    if (file.exists())
    {
      // delete if already exists
      FileUtils.deleteQuietly(file);
    }

    try
    {
      FileUtils.copyInputStreamToFile(inputStream, file);
      answer = file.length();
    }
    catch (IOException e)
    {
      LOGGER.error(LogEvents.ERROR.OBJECT_CONTENT_STREAM_UPDATE_ERROR, object.getName(), e);
      throw new DataStoreException("IOException storing to file system", e);
    }
    return answer;
  }

  /**
   * Move a file from the file system to the DB.
   * 
   * @param object
   *          the object whose content is moved
   * @return the size of the content stored in the DB
   */
  protected long moveToDb(RepositoryObjectImpl object)
  {
    // Expects the file that storeToFileSystem just wrote at the same derived path.
    File source = new File(fsRootLocation + PathUtil.getFilesystemPath(object));

    long size = 0;
    // The try-with-resources closes the file stream before the file is deleted.
    try (InputStream sourceStream = new FileInputStream(source))
    {
      size = this.storeToDB(object, sourceStream);
    }
    catch (IOException e)
    {
      LOGGER.error(LogEvents.ERROR.OBJECT_CONTENT_STREAM_UPDATE_ERROR, object.getName(), e);
      // On an IOException the file is left in place and the returned size is whatever was reached,
      // normally 0.
      return size;
    }
    // Reached only after a successful store, so the content then exists in the database alone.
    FileUtils.deleteQuietly(source);
    return size;
  }

  protected long storeToDB(RepositoryObjectImpl object, InputStream inputStream)
  {
    // A null stream returns 0 and leaves any existing content unchanged.
    if (inputStream == null)
    {
      LOGGER.debug("input stream for object: [{}] is null", object.getName());
      return 0;
    }
    else
    {
      try
      {
        // The whole input is read into memory to build the blob.
        Blob blob = Hibernate.getLobCreator(sessionFactory.getCurrentSession())
            .createBlob(IOUtils.toByteArray(inputStream));
        ObjectContent contentStream = object.getObjectContent();
        // An existing entity is overwritten in place and saved with update, keeping its id.
        if (contentStream != null)
        {
          contentStream.setContent(blob);
          this.update(contentStream);
        }
        else
        {
          // A new entity is attached to the object here without a separate create call.
          contentStream = new ObjectContentImpl();
          contentStream.setContent(blob);
          object.setObjectContent(contentStream);
        }
        return contentStream.getContentLength();
      }
      catch (IOException e)
      {
        LOGGER.error(LogEvents.ERROR.OBJECT_CONTENT_STREAM_UPDATE_ERROR, object.getName(), e);
        throw new DataStoreException("IOException storing object", e);
      }
      catch (SQLException ex)
      {
        LOGGER.error(LogEvents.ERROR.OBJECT_CONTENT_STREAM_UPDATE_ERROR, object.getName(), ex);
        throw new DataStoreException("SQL Exception storing object", ex);
      }
    }
  }

  /**
   * Helper to Determine whether the content of an Object resides in the
   * database
   */
  protected boolean hasDBStream(RepositoryObjectImpl object)
  {
    ObjectContent objectContent = object.getObjectContent();
    // A linked entity without content counts as no database stream.
    return objectContent != null && objectContent.hasContent();
  }

  /**
   * Helper to determine whether the content of an object resides on the
   * filesystem
   */
  protected boolean hasFileSystemStream(RepositoryObjectImpl object)
  {
    // False whenever database content exists, even if a file is also present at the path.
    return !hasDBStream(object) && new File(fsRootLocation + PathUtil.getFilesystemPath(object)).exists();
  }

  /**
   * Returns the filesystem root for the filestorage
   * 
   * @return filesystem root for filestorage.
   */
  @Override
  public String getFsRootLocation()
  {
    return fsRootLocation;
  }

  /**
   * Sets the max database size in Megabytes
   * 
   * @param maxSize
   *          is the maximum size of content to store in the database
   */
  public void setMaxSize(long maxSize)
  {
    // Converts megabytes to bytes in long arithmetic; 5 becomes 5,242,880.
    this.maxSize = maxSize * ONE_MB;
  }

  /**
   * Set the filesystem root for the filestorage
   * 
   * @param fsRootLocation
   *          the root location for the filestorage.
   */
  public void setFsRootLocation(String fsRootLocation)
  {
    this.fsRootLocation = fsRootLocation;
  }

}
