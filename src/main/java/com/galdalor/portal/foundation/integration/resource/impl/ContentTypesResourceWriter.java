/*
 * Uploads type-definition bundles to the repository's "/Resource Bundles" folder as bb:typebundle
 * documents tagged with their type definition name, then caches each file entry of the zip in the
 * shared session handler. Only zip import is overridden: single files, streams, bundles and
 * deletion behave as in the parent writer. The name check runs before any session or file access.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.commons.io.IOUtils;
import org.springframework.util.StringUtils;

public class ContentTypesResourceWriter extends ContentServicesResourceWriter {

  /**
   * This is the same folder as the parent's resource bundles, and the document type below tells
   * the two kinds apart.
   */
  protected static final String TYPEDEF_BUNDLES_PATH = "/Resource Bundles";
  protected static final String TYPEDEF_BUNDLES_DOCUMENT_TYPE = "bb:typebundle";
  protected static final String TYPEDEF_BUNDLES_FILE_TYPE = "application/zip";

  public ContentTypesResourceWriter(final ContentServicesSessionHandler sessionHandler, String contextRoot) {
    super(sessionHandler, contextRoot);
  }

  @Override
  public void handleZip(File zipFile, final Map<String, String> params)
      throws ResourceWriteException {
    String typeDefName = params.get("typeDefinitionName");
    // The parameter is required, and null, empty or whitespace-only values are rejected before
    // anything is uploaded.
    if (!StringUtils.hasText(typeDefName)) {
      throw new ResourceWriteException("No type def name specified from model.");
    }

    Session session = sessionHandler.getResourceRepositorySession();

    // The cast expects a folder at this path, and the lookup happens before the file is opened.
    Folder folder = (Folder) session.getObjectByPath(TYPEDEF_BUNDLES_PATH);
    String fileName = zipFile.getName();
    BigInteger fileLength = BigInteger.valueOf(zipFile.length());

    InputStream zipAsStream = null;
    try {
      zipAsStream = new FileInputStream(zipFile);
      ContentStream contentStream = new ContentStreamImpl(fileName, fileLength,
          TYPEDEF_BUNDLES_FILE_TYPE, zipAsStream);

      Map<String, String> properties = new HashMap<String, String>();
      properties.put(PropertyIds.OBJECT_TYPE_ID, TYPEDEF_BUNDLES_DOCUMENT_TYPE);
      properties.put(PropertyIds.NAME, fileName);
      // An extra repository property carries the type definition name alongside the standard type
      // id and name.
      properties.put("bb:typeDefinitionName", typeDefName);

      folder.createDocument(properties, contentStream, VersioningState.NONE);
      // Runs only after the upload succeeds, and reopens the file to read its entry names.
      markContentServicesStorage(zipFile);
    } catch (FileNotFoundException e) {
      throw new ResourceWriteException("typedefs bundle file not found", e);
    } catch (IOException e) {
      throw new ResourceWriteException("zip file error", e);
    } finally {
      IOUtils.closeQuietly(zipAsStream);
    }
  }

  /**
   * The parent's version is private, so this class keeps its own. It caches each non-directory
   * entry name of the uploaded zip and closes the ZipFile in finally, even when reading the
   * entries fails.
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


}
