/*
 * Writes resources into a CMIS repository and records written paths with the session handler's
 * markContentServicesStorage. A single file or stream goes under the context root: any existing
 * object at the target is deleted first, and missing parent folders are created one level at a
 * time. Stream content gets a MIME type detected by Tika. Zips, whether an uploaded file or built
 * in memory from an import bundle, are stored as bb:resourcebundle documents in /Resource Bundles,
 * and their file entries are marked as stored. deleteResources removes an object under the context
 * root and ignores one that is missing.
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
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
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

    protected ContentServicesSessionHandler sessionHandler;

    /**
     * The repository folder that, with a slash, is put in front of target paths in handleFile,
     * copyInputstream, deleteResources and the overwrite lookup in storeBundle.
     */
    private final String contextRoot;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentServicesResourceWriter.class);

    public ContentServicesResourceWriter(final ContentServicesSessionHandler pSessionHandler, final String pContextRoot) {
        this.sessionHandler = pSessionHandler;
        this.contextRoot = pContextRoot;
    }

    @Override
    public void handleZip(final File zipFile, final Map<String, String> params) throws ResourceWriteException {
        // The length is read from disk before the file is opened; a missing file gives 0 here and
        // then fails at FileInputStream with FileNotFoundException.
        BigInteger fileLength = BigInteger.valueOf(zipFile.length());
        InputStream zipAsStream = null;
        try {
            zipAsStream = new FileInputStream(zipFile);
            String fileName = zipFile.getName();

            Session session = this.sessionHandler.getResourceRepositorySession();

            Folder folder = (Folder) session.getObjectByPath("/Resource Bundles");
            ContentStream contentStream = new ContentStreamImpl(fileName, fileLength, "application/zip", zipAsStream);
            // Entries are marked only after createDocument returns, so a failed upload leaves no
            // paths marked.
            folder.createDocument(this.bundleProperties(fileName), contentStream, VersioningState.NONE);
            this.markContentServicesStorage(zipFile);
        } catch (FileNotFoundException e) {
            throw new ResourceWriteException("resource bundle file not found", e);
        } catch (IOException e) {
            // Reached chiefly when the file cannot be read as a zip while its entries are being
            // marked.
            throw new ResourceWriteException("zip file error", e);
        } finally {
            IOUtils.closeQuietly(zipAsStream);
        }
    }

    @Override
    public String handleFile(final MultipartFile file, final String targetPath)
        throws ResourceWriteException, DataException {
        Session session = this.sessionHandler.getResourceRepositorySession();
        // targetPath is cleaned and then the context root is put in front; for example, the root
        // /ctx and the path a/b.css give /ctx/a/b.css.
        String cleaned = PathUtils.cleanPath(targetPath);
        String cleanedAbsolute = this.contextRoot + '/' + cleaned;
        // Any object already at the target is deleted first, so createDocument does not meet an
        // existing object with the same name.
        this.removeExistingPath(session, cleanedAbsolute);
        try {
            // Missing parent folders are created down from the deepest existing ancestor.
            Folder parent = this.recursivelyCreateFolder(this.stripToParent(cleanedAbsolute), session);
            // The file name is taken from the raw targetPath, not the cleaned one. Size and
            // content type are taken from the upload as the client reported them.
            ContentStream contentStream = new ContentStreamImpl(this.getFileName(targetPath),
                BigInteger.valueOf(file.getSize()), file.getContentType(),
                file.getInputStream());
            parent.createDocument(this.documentProperties(this.getFileName(targetPath)), contentStream,
                VersioningState.NONE);
            // Marks the cleaned relative path, and the same path is returned to the caller.
            this.sessionHandler.markContentServicesStorage(new CanonicalPath(cleaned));
            return cleaned;
        } catch (IOException ioe) {
            throw new ResourceWriteException("Exception reading multipartFile", ioe);
        }
    }

    @Override
    public void copyInputstream(final InputStream input, final String location)
        throws DataException, ResourceWriteException {
        try {
            Session session = this.sessionHandler.getResourceRepositorySession();
            String cleaned = PathUtils.cleanPath(location);
            String absolutePath = this.contextRoot + '/' + cleaned;
            this.removeExistingPath(session, absolutePath);
            String fileName = this.getFileName(location);
            String absoluteParent = this.stripToParent(absolutePath);
            Folder parent = this.recursivelyCreateFolder(absoluteParent, session);
            // The whole stream is buffered in memory so it can be read twice, once by Tika for the
            // MIME type and once for the upload.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            IOUtils.copy(input, outputStream);
            byte[] bytes = outputStream.toByteArray();
            String mimeType = this.detectContentMimeType(fileName, new ByteArrayInputStream(bytes));
            final ContentStreamImpl contentStream = new ContentStreamImpl();
            contentStream.setFileName(fileName);
            contentStream.setLength(BigInteger.valueOf(bytes.length));
            contentStream.setStream(new ByteArrayInputStream(bytes));
            contentStream.setMimeType(mimeType);
            parent.createDocument(this.documentProperties(fileName), contentStream, VersioningState.NONE);
            // Unlike handleFile, this marks the uncleaned location.
            this.sessionHandler.markContentServicesStorage(new CanonicalPath(location));
        } catch (IOException e) {
            throw new ResourceWriteException(e.getMessage(), e);
        }
    }

    @Override
    public void storeBundle(final ImportBundle importBundle, final boolean overwrite) throws ResourceWriteException {
        File root = importBundle.getBundleLocation();
        // Each bundled item becomes its own zip and its own bb:resourcebundle document; an
        // exception stops the loop after earlier items have already been stored.
        for (BundledItem bundledItem : importBundle.getBundledItems()) {
            final String prefix = bundledItem.getImportLocation();
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ZipOutputStream zipOut = new ZipOutputStream(byteOut);
            try {
                Session session = this.sessionHandler.getResourceRepositorySession();
                ZipUtil.createParents(zipOut, prefix);
                // The bundle root is zipped under the prefix name, so entries read prefix/ and
                // then prefix/child paths.
                this.zip(zipOut, prefix, root, bundledItem.getFileFilter());
                zipOut.flush();
                // Closing writes the zip's central directory; reading byteOut before this would
                // give an incomplete archive.
                zipOut.close();
                final String fileName = UUID.randomUUID().toString() + ".zip";

                // When overwrite is set, the existing folder for the prefix under the context root
                // is deleted first; if it is absent, this is treated as the first import.
                if (overwrite) {
                    try {
                        Folder existing = (Folder) session.getObjectByPath(this.contextRoot + '/' + prefix);
                        existing.delete();
                    } catch (final CmisObjectNotFoundException e) {
                        LOGGER.debug("Resources are not in CS. It's the first import");
                    }
                }

                Folder resourceBundlesFolder = (Folder) session.getObjectByPath("/Resource Bundles");
                byte[] zipBytes = byteOut.toByteArray();
                BigInteger fileLength = BigInteger.valueOf(zipBytes.length);
                ContentStream contentStream = new ContentStreamImpl(fileName, fileLength, "application/zip",
                    new ByteArrayInputStream(zipBytes));
                resourceBundlesFolder.createDocument(this.bundleProperties(fileName), contentStream, VersioningState.NONE);
            } catch (final IOException e) {
                LOGGER.error(LogEvents.ERROR.IO_EXCEPTION_STOREBUNDLE_CS, e.getMessage());
                throw new ResourceWriteException("IOException importing bundle to content services", e);
            } catch (final CmisBaseException e) {
                LOGGER.error(LogEvents.ERROR.CMIS_EXCEPTION_STOREBUNDLE_CS, e.getMessage());
                throw new ResourceWriteException("CmisBaseException importing bundle to content services", e);
            }
        }
    }

    @Override
    public void deleteResources(final String itemResourcesPath) throws ResourceWriteException {
        Session session = this.sessionHandler.getResourceRepositorySession();
        String absolutePath = this.contextRoot + '/' + itemResourcesPath;
        try {
            CmisObject object = session.getObjectByPath(absolutePath);
            session.delete(object);
        } catch (final CmisObjectNotFoundException e) {
            LOGGER.info("The target path does not exist - {}", absolutePath);
        }
    }

    /**
     * Deletes any object at the absolute path and logs a warning when one existed; finding none is
     * the normal case.
     */
    private void removeExistingPath(final Session session, final String path) {
        ContentServicesResourceWriter.LOGGER.debug("removeExistingPath(session,{})", path);
        try {
            CmisObject object = session.getObjectByPath(path);
            ContentServicesResourceWriter.LOGGER.warn(LogEvents.WARN.RESOURCE_ALREADY_EXISTED, path);
            session.delete(object);
        } catch (CmisObjectNotFoundException e) {
            // resource didn't exist
        }
    }

    /**
     * Recursive. A directory adds a zipPath/ entry and recurses into the children the filter
     * accepts, or into those EXCLUDE_MODEL_FILTER accepts when no filter is given. A file adds a
     * zipPath entry holding its bytes and marks zipPath as stored. For example, prefix res with
     * the file root/x.css gives the entries res/ and res/x.css, and marks res/x.css.
     */
    private void zip(final ZipOutputStream zipOut, final String zipPath, final File actualPath,
                     final FileFilter fileFilter)
        throws IOException {
        if (actualPath.isDirectory()) {
            zipOut.putNextEntry(new ZipEntry(zipPath + "/"));
            File[] children = actualPath.listFiles(fileFilter != null ? fileFilter : EXCLUDE_MODEL_FILTER);
            // listFiles returns null on an I/O error, and then nothing is added for that
            // directory.
            if (children != null) {
                for (File child : children) {
                    this.zip(zipOut, zipPath + "/" + child.getName(), child, fileFilter);
                }
            }
        } else {
            zipOut.putNextEntry(new ZipEntry(zipPath));
            FileUtils.copyFile(actualPath, zipOut);
            // Marking happens while the zip is built, before storeBundle uploads the bundle.
            this.sessionHandler.markContentServicesStorage(new CanonicalPath(zipPath));
            zipOut.closeEntry();
        }
    }

    private Map<String, String> documentProperties(final String fileName) {
        return this.properties(fileName, "cmis:document");
    }

    private Map<String, String> bundleProperties(final String fileName) {
        return this.properties(fileName, "bb:resourcebundle");
    }

    /**
     * Builds the CMIS property map with the given object type id and the file name as the object
     * name.
     */
    private Map<String, String> properties(final String fileName, final String documentType) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, documentType);
        properties.put(PropertyIds.NAME, fileName);
        return properties;
    }


    /**
     * Opens the uploaded zip again and marks each file entry, skipping directory entries, whose
     * names end in '/'. Names are marked as they appear in the zip, without the context root.
     */
    private void markContentServicesStorage(final File file) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                if (!zipEntry.getName().endsWith("/")) {
                    this.sessionHandler.markContentServicesStorage(new CanonicalPath(zipEntry.getName()));
                }
            }
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    /**
     * Looks up the folder; if it is missing, the parent chain is created first and then this
     * folder. For example, /ctx/a/b with only /ctx present creates a and then b. Recursion stops
     * at the first ancestor that exists.
     */
    private Folder recursivelyCreateFolder(final String folderPath, final Session session) {
        try {
            return org.apache.chemistry.opencmis.client.util.FileUtils.getFolder(folderPath, session);
        } catch (final CmisObjectNotFoundException confe) {
            String parentPath = this.stripToParent(folderPath);
            Folder parent = this.recursivelyCreateFolder(parentPath, session);
            return org.apache.chemistry.opencmis.client.util.FileUtils.createFolder(parent,
                this.getFileName(folderPath), null);
        }
    }

    /**
     * Returns the text before the last slash; for example, /ctx/a/b.css gives /ctx/a. With no
     * slash, lastIndexOf is -1 and substring throws StringIndexOutOfBoundsException.
     */
    private String stripToParent(final String toStrip) {
        int lastSlash = toStrip.lastIndexOf('/');
        return toStrip.substring(0, lastSlash);
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none; for example,
     * a/b.css gives b.css.
     */
    private String getFileName(final String path) {
        int lastSlash = path.lastIndexOf('/');
        return path.substring(lastSlash + 1);
    }

    /**
     * Tika's AutoDetectParser uses both the file name and the content. DefaultHandler discards the
     * parsed text, so only the metadata is used. The stream is closed here once parsing succeeds.
     */
    private String detectContentMimeType(final String filename, final InputStream inputStream)
        throws IOException, DataException, ResourceWriteException {
        try {
            Metadata metadata = new Metadata();
            metadata.set(Metadata.RESOURCE_NAME_KEY, filename);
            ContentHandler handler = new DefaultHandler();
            Parser parser = new AutoDetectParser();
            ParseContext context = new ParseContext();
            parser.parse(inputStream, handler, metadata, context);
            inputStream.close();
            String mimeType = null;
            if (metadata.get(Metadata.CONTENT_TYPE) != null) {
                mimeType = metadata.get(Metadata.CONTENT_TYPE);
            }

            // Appends the charset when Tika reports an encoding; for example, text/plain with
            // UTF-8 gives text/plain; charset=UTF-8.
            if (metadata.get(Metadata.CONTENT_ENCODING) != null) {
                mimeType = mimeType + "; charset=" + metadata.get(Metadata.CONTENT_ENCODING);
            }
            return mimeType;
        } catch (SAXException e) {
            throw new DataException(e.getMessage(), e);
        } catch (TikaException e) {
            throw new ResourceWriteException(e.getMessage(), e);
        }
    }
}
