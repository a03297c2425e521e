/*
 * Writes portal resources into a CMIS content repository through a cached session from the session
 * handler, and records each stored file's relative path in that handler so later lookups know the
 * file lives in the repository. Single files and streams go to contextRoot plus their cleaned
 * relative path. Missing parent folders are created on the way, and any object already at that
 * path is removed first. Bundles are uploaded as zip documents into the fixed "/Resource Bundles"
 * folder, either as given or built in memory per bundled item. Deletion removes the object or
 * folder tree and drops the matching cached paths.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.commons.utils.PathUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ImportBundle;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.integration.resource.logging.LogEvents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContentServicesResourceWriter extends AbstractResourceWriter {

  /**
   * Shared with subclasses, which use it for their own sessions and path caching.
   */
  protected ContentServicesSessionHandler sessionHandler;

  /**
   * Repository prefix for single-file paths: relative path "img/a.png" under root "/site" becomes
   * "/site/img/a.png". Bundle zips ignore it and go to "/Resource Bundles".
   */
  private final String contextRoot;

  private static final StrictLogger LOGGER =
      LoggerFactory.PS.logger(ContentServicesResourceWriter.class);


  /**
   * The Content Services Resource Writer is responsible for write resources in Content Services.
   *
   * @param sessionHandler
   * @param contextRoot
   */
  public ContentServicesResourceWriter(final ContentServicesSessionHandler sessionHandler,
      final String contextRoot) {
    this.sessionHandler = sessionHandler;
    this.contextRoot = contextRoot;
  }

  /**
   * This will save the zip file in content service resource bundles folder
   *
   * @param zipFile file to import the bundle.
   */
  @Override
  public void handleZip(final File zipFile, final Map<String, String> params)
      throws ResourceWriteException {
    // The length is read before the stream is opened, so the content stream declares the exact
    // byte count of the upload.
    BigInteger fileLength = BigInteger.valueOf(zipFile.length());
    InputStream zipAsStream = null;
    try {
      zipAsStream = new FileInputStream(zipFile);
      String fileName = zipFile.getName();
      Session session = sessionHandler.getResourceRepositorySession();

      // Bundles are filed by absolute path, not under contextRoot, and the cast expects a folder
      // at that path.
      Folder folder = (Folder) session.getObjectByPath("/Resource Bundles");
      ContentStream contentStream =
          new ContentStreamImpl(fileName, fileLength, "application/zip", zipAsStream);
      folder.createDocument(bundleProperties(fileName), contentStream, VersioningState.NONE);
      // Runs only after createDocument returns, so a failed upload caches nothing. It reopens the
      // same file to read its entry names, and an IOException there surfaces as "zip file error".
      markContentServicesStorage(zipFile);
    } catch (FileNotFoundException e) {
      throw new ResourceWriteException("resource bundle file not found", e);
    } catch (IOException e) {
      throw new ResourceWriteException("zip file error", e);
    } finally {
      // Closes the upload stream on every path, including failures.
      IOUtils.closeQuietly(zipAsStream);
    }
  }

  /**
   * Stores an uploaded file at contextRoot plus its cleaned path and returns that cleaned relative
   * path, which is also the key cached in the session handler. Example: target "docs/a.txt" with
   * root "/site" gives document "a.txt" in folder "/site/docs".
   */
  @Override
  public String handleFile(final MultipartFile file, final String targetPath)
      throws ResourceWriteException, DataException {
    Session session = sessionHandler.getResourceRepositorySession();
    String cleaned = PathUtils.cleanPath(targetPath);
    String cleanedAbsolute = contextRoot + '/' + cleaned;
    // Any object at the target is deleted before the parent folders are resolved, so a replaced
    // file is removed and then recreated.
    removeExistingPath(session, cleanedAbsolute);
    try {
      Folder parent =
          recursivelyCreateFolder(stripToParent(cleanedAbsolute), session);
      ContentStream contentStream =
          new ContentStreamImpl(getFileName(targetPath),
              BigInteger.valueOf(file.getSize()), file.getContentType(), file.getInputStream());
      // No versioning state: the repository picks the one of cmis:document (versionable).
      parent
          .createDocument(documentProperties(getFileName(targetPath)), contentStream, null);
      sessionHandler.markContentServicesStorage(new CanonicalPath(cleaned));
    } catch (IOException ioe) {
      throw new ResourceWriteException("Exception reading multipartFile", ioe);
    }
    return cleaned;
  }

  /**
   * Buffers the whole stream in memory because it is read twice: once by content detection, which
   * closes its stream, and once as the upload body. The cached key is the location as given, not
   * the cleaned path.
   */
  @Override
  public void copyInputstream(final InputStream input, final String location)
      throws DataException, ResourceWriteException {
    try {
      Session session = sessionHandler.getResourceRepositorySession();
      String cleaned = PathUtils.cleanPath(location);
      String absolutePath = contextRoot + '/' + cleaned;
      removeExistingPath(session, absolutePath);
      String fileName = getFileName(location);
      String absoluteParent = stripToParent(absolutePath);
      Folder parent =
          recursivelyCreateFolder(absoluteParent, session);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      IOUtils.copy(input, outputStream);
      byte[] bytes = outputStream.toByteArray();
      // Detection gets its own stream over the bytes, and the upload below reads a fresh one from
      // the start.
      String mimeType = detectContentMimeType(fileName, new ByteArrayInputStream(bytes));

      ContentStreamImpl contentStream = new ContentStreamImpl();
      contentStream.setFileName(fileName);
      contentStream.setLength(BigInteger.valueOf(bytes.length));
      contentStream.setStream(new ByteArrayInputStream(bytes));
      contentStream.setMimeType(mimeType);
      parent
          .createDocument(documentProperties(fileName), contentStream, null);
      sessionHandler.markContentServicesStorage(new CanonicalPath(location));
    } catch (IOException e) {
      throw new ResourceWriteException(e.getMessage(), e);
    }
  }

  /**
   * For each bundled item, builds a zip in memory that holds its files under the item's import
   * location, optionally clears the old folder, and uploads the zip under a random name. Paths are
   * cached as each file is zipped, before the upload.
   */
  @Override
  public void storeBundle(final ImportBundle importBundle, final boolean overwrite)
      throws ResourceWriteException {
    File root = importBundle.getBundleLocation();
    for (BundledItem bundledItem : importBundle.getBundledItems()) {
      String prefix = bundledItem.getImportLocation();
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      ZipOutputStream zipOut = new ZipOutputStream(byteOut);
      try {
        Session session = sessionHandler.getResourceRepositorySession();
        ZipUtil.createParents(zipOut, prefix);
        zip(zipOut, prefix, root, bundledItem.getFileFilter());
        zipOut.flush();
        // Closing writes the zip's central directory, and the bytes read below form a complete
        // archive only after this.
        zipOut.close();
        // A random UUID name keeps repeated imports of the same item from colliding in the bundles
        // folder.
        String fileName = UUID.randomUUID().toString() + ".zip";

        // With overwrite set, the existing folder for this prefix is deleted with all it holds
        // before the new bundle is uploaded. If it doesn't exist yet, that counts as a first import.
        if (overwrite) {
          try {
            Folder existing = (Folder) session
                .getObjectByPath(contextRoot + '/' + prefix);
            // Deletes all versions and unfiles children with DELETE. The final false turns
            // continue-on-failure off.
            existing.deleteTree(true, UnfileObject.DELETE, false);
          } catch (CmisObjectNotFoundException conf) {
            LOGGER.debug("Resources are not in CS. It's the first import");
          }
        }
        Folder resourceBundlesFolder =
            (Folder) session.getObjectByPath("/Resource Bundles");

        byte[] zipBytes = byteOut.toByteArray();
        BigInteger fileLength = BigInteger.valueOf(zipBytes.length);
        ContentStream contentStream = new ContentStreamImpl(fileName, fileLength,
            "application/zip", new ByteArrayInputStream(zipBytes));
        resourceBundlesFolder.createDocument(bundleProperties(fileName), contentStream,
            VersioningState.NONE);

      } catch (IOException e) {
        // Both I/O and CMIS failures are logged and then wrapped, which stops processing of the
        // remaining items.
        LOGGER.error(LogEvents.ERROR.IO_EXCEPTION_STOREBUNDLE_CS, new Object[] {e.getMessage()});
        throw new ResourceWriteException("IOException importing bundle to content services", e);
      } catch (CmisBaseException e) {
        LOGGER.error(LogEvents.ERROR.CMIS_EXCEPTION_STOREBUNDLE_CS, new Object[] {e.getMessage()});
        throw new ResourceWriteException("CmisBaseException importing bundle to content services",
            e);
      }
    }
  }

  /**
   * Deletes whatever sits at contextRoot plus the given relative path, then uncaches every path
   * that starts with that relative path. A missing object is only logged, and in that case nothing
   * is uncached.
   */
  @Override
  public void deleteResources(final String itemResourcesPath) throws ResourceWriteException {
    Session session = sessionHandler.getResourceRepositorySession();
    String absolutePath = contextRoot + '/' + itemResourcesPath;
    try {
      CmisObject object = session.getObjectByPath(absolutePath);
      // A folder goes with all it holds.
      if (object instanceof Folder) {
        ((Folder) object).deleteTree(true, UnfileObject.DELETE, false);
      } else {
        session.delete(object);
      }
      // The match is by prefix: unmarking "img" also drops "img/a.png" and "imgs/b.png".
      sessionHandler.unmarkContentServicesStorage(new CanonicalPath(itemResourcesPath));
    } catch (CmisObjectNotFoundException confE) {
      LOGGER.info("The target path does not exist - {}", absolutePath);
    }
  }

  /**
   * Check if the target resource is already in content service, warn and delete the old stuff.
   *
   * @param session the session
   * @param path the target path
   */
  private void removeExistingPath(final Session session, final String path) {
    LOGGER.debug("removeExistingPath(session,{})", path);
    try {
      // A missing object is the normal case and is swallowed below. An existing one is logged as a
      // warning and deleted.
      CmisObject object = session.getObjectByPath(path);
      LOGGER.warn(LogEvents.WARN.RESOURCE_ALREADY_EXISTED, new Object[] {path});
      session.delete(object);
    } catch (CmisObjectNotFoundException confE) {
      // do nothing
    }
  }

  /**
   * Zips the given path recursively. Without a file filter, model files are excluded.
   *
   * @param zipOut the zip output stream
   * @param zipPath the zip path
   * @param actualPath the actual path
   * @param fileFilter the filter for directory children, may be null
   * @throws IOException if any I/O error occurs
   */
  private void zip(final ZipOutputStream zipOut, final String zipPath, final File actualPath,
      final FileFilter fileFilter)
      throws IOException {
    // Directories become entries ending in '/', and files become entries holding their bytes. Each
    // child's zip path is its parent's plus '/' plus its name, for example "img" and then
    // "img/a.png".
    if (actualPath.isDirectory()) {
      zipOut.putNextEntry(new ZipEntry(zipPath + '/'));
      File[] children = actualPath
          .listFiles(fileFilter != null ? fileFilter : EXCLUDE_MODEL_FILTER);
      // listFiles returns null on an I/O error, and such a directory then contributes only its own
      // entry.
      if (children != null) {
        for (File child : children) {
          zip(zipOut, zipPath + '/' + child.getName(), child, fileFilter);
        }
      }
    } else {
      zipOut.putNextEntry(new ZipEntry(zipPath));
      FileUtils.copyFile(actualPath, zipOut);
      // Caches the zip path, which becomes the path relative to contextRoot once imported.
      sessionHandler.markContentServicesStorage(new CanonicalPath(zipPath));
      zipOut.closeEntry();
    }

  }

  private Map<String, String> documentProperties(final String fileName) {
    return properties(fileName, "cmis:document");
  }

  private Map<String, String> bundleProperties(final String fileName) {
    return properties(fileName, "bb:resourcebundle");
  }

  /**
   * Builds the CMIS property map for createDocument, holding the type id and the name.
   */
  private Map<String, String> properties(final String fileName, final String documentType) {
    Map<String, String> properties = new HashMap<>();
    properties.put("cmis:objectTypeId", documentType);
    properties.put("cmis:name", fileName);
    return properties;
  }

  /**
   * Caches the name of each file entry in a zip that has already been uploaded. Directory entries,
   * whose names end with '/', are skipped, and isStoredInContentServices still finds parents by
   * prefix.
   */
  private void markContentServicesStorage(final File file) throws IOException {
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(file);

      // Cache resource relative paths once imported
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry zipEntry = entries.nextElement();
        if (!zipEntry.getName().endsWith("/")) {
          sessionHandler
              .markContentServicesStorage(new CanonicalPath(zipEntry.getName()));
        }
      }
    } finally {
      if (zipFile != null) {
        zipFile.close();
      }
    }
  }

  /**
   * Returns the folder at folderPath, creating missing ancestors first. For "/site/a/b" when only
   * "/site" exists, the lookups fail up to "/site", then "a" is created there and "b" under it on
   * the way back.
   */
  private Folder recursivelyCreateFolder(final String folderPath, final Session session) {
    try {
      return org.apache.chemistry.opencmis.client.util.FileUtils.getFolder(folderPath, session);
    } catch (CmisObjectNotFoundException confe) {
      String parentPath = stripToParent(folderPath);
      Folder parent = recursivelyCreateFolder(parentPath, session);
      return org.apache.chemistry.opencmis.client.util.FileUtils.createFolder(parent,
          getFileName(folderPath), null);

    }
  }

  /**
   * Drops the last segment: "/site/docs/a.txt" gives "/site/docs". The input needs at least one
   * '/'.
   */
  private String stripToParent(final String toStrip) {
    int lastSlash = toStrip.lastIndexOf('/');
    return toStrip.substring(0, lastSlash);
  }

  /**
   * Keeps the text after the last '/': "docs/a.txt" gives "a.txt", and a path with no slash comes
   * back whole.
   */
  private String getFileName(final String path) {
    int lastSlash = path.lastIndexOf('/');
    return path.substring(lastSlash + 1);
  }

  /**
   * Fetches the content mime type
   *
   * @param filename the content file name
   * @param inputStream content contentInputStream
   * @return the mime type
   */
  private String detectContentMimeType(final String filename, final InputStream inputStream)
      throws IOException, DataException, ResourceWriteException {
    try {
      Metadata metadata = new Metadata();
      metadata.set(Metadata.RESOURCE_NAME_KEY, filename);
      ContentHandler handler = new DefaultHandler();
      Parser parser = new AutoDetectParser();
      ParseContext context = new ParseContext();
      // Tika parses the whole stream with a handler that discards text. Only the metadata it fills
      // is used, and the file name serves as a hint for type detection.
      parser.parse(inputStream, handler, metadata, context);
      inputStream.close();
      String mimeType = null;
      if (metadata.get(Metadata.CONTENT_TYPE) != null) {
        mimeType = metadata.get(Metadata.CONTENT_TYPE);
      }
      // Appends any detected encoding: type "text/plain" with encoding "UTF-8" gives "text/plain;
      // charset=UTF-8".
      if (metadata.get(Metadata.CONTENT_ENCODING) != null) {
        mimeType += "; charset=" + metadata.get(Metadata.CONTENT_ENCODING);
      }
      return mimeType;
    } catch (SAXException e) {
      throw new DataException(e.getMessage(), e);
    } catch (TikaException e) {
      throw new ResourceWriteException(e.getMessage(), e);
    }
  }
}
