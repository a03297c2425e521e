/*
 * Reads resources stored in a CMIS repository, using a session from the session handler and
 * resolving each canonical path against the synchronizer's sync path. A single read fetches the
 * document's content stream, last modification date and content file name into a private
 * DocumentData holder. resolve wraps these in a ContentServicesResource, while read and
 * readAsString return only the bytes. A directory zip is made by marshalling a one-folder
 * ResourceBundleRequest to XML, storing it as a new document under /Resource Bundle Requests and
 * reading back that document's first rendition. copy expands this zip into a temporary directory
 * and copies the requested subfolder out of it.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.trade.FilePath;
import com.galdalor.portal.commons.api.trade.FolderPath;
import com.galdalor.portal.commons.api.trade.ResourceBundleRequest;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.configuration.ContentConfiguration;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourcePathSynchronizer;
import com.galdalor.portal.foundation.integration.resource.logging.LogEvents;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Rendition;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

public class ContentServicesResourceReader extends AbstractResourceReader {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentServicesResourceReader.class);

    /**
     * Supplies the repository session and says whether a canonical path is held in content
     * services; readInternal asks it before every fetch, and exists and resolve depend on its
     * answer.
     */
    protected ContentServicesSessionHandler sessionHandler;
    /**
     * sync() is called before exists, resolve and readAsString, but not by read, zip or copy;
     * getSyncPath() gives the repository folder that readInternal puts in front of every canonical
     * path.
     */
    protected ResourcePathSynchronizer synchronizer;
    private Marshaller marshaller;
    private ContentConfiguration contentConfiguration;

    /**
     * The public constructor always treats a disabled content configuration as a startup error.
     */
    public ContentServicesResourceReader(ContentConfiguration pContentConfiguration,
                                         ContentServicesSessionHandler pSessionHandler,
                                         ResourcePathSynchronizer pSynchronizer) {
        this(pContentConfiguration, pSessionHandler, pSynchronizer, true);
    }

    /**
     * If pErrorOnStartupIfCSUnavailable is false, a disabled configuration only logs a warning and
     * the reader is still built. The marshaller is created before that check, so a JAXB failure is
     * reported first.
     */
    protected ContentServicesResourceReader(ContentConfiguration pContentConfiguration,
                                            ContentServicesSessionHandler pSessionHandler,
                                            ResourcePathSynchronizer pSynchronizer,
                                            boolean pErrorOnStartupIfCSUnavailable) {
        this.contentConfiguration = pContentConfiguration;
        this.sessionHandler = pSessionHandler;
        this.synchronizer = pSynchronizer;

        try {
            // One marshaller is built here and shared by every zip call; a JAXB Marshaller is not
            // thread-safe, so each marshalling call synchronizes on it.
            JAXBContext jaxbContext = JAXBContext.newInstance(ResourceBundleRequest.class, FilePath.class,
                FolderPath.class);
            this.marshaller = jaxbContext.createMarshaller();
        } catch (JAXBException e) {
            throw new FoundationRuntimeException("Could not create JAXBContext/Marshaller for " + this.getClass().getName(), e);
        }

        this.checkContentProxyIsConfigured(pErrorOnStartupIfCSUnavailable);
    }

    @Override
    public byte[] read(final CanonicalPath path) throws IOException {
        LOGGER.debug("read({})", path);
        // read does not call synchronizer.sync() itself; readAsString syncs before it delegates
        // here. A path that the handler does not know ends in FileNotFoundException.
        DocumentData documentData = this.readInternal(path);
        return documentData.contents;
    }

    @Override
    public String readAsString(final CanonicalPath path) throws IOException {
        LOGGER.debug("readAsString({})", path);
        this.synchronizer.sync();
        // The bytes are always decoded as UTF-8, whatever encoding the stored document uses.
        return new String(this.read(path), "UTF-8");
    }

    @Override
    public boolean exists(final CanonicalPath path) {
        LOGGER.debug("exists({})", path);
        this.synchronizer.sync();
        return this.sessionHandler.isStoredInContentServices(path);
    }

    @Override
    public Resource resolve(final CanonicalPath path) {
        LOGGER.debug("resolve({})", path);
        this.synchronizer.sync();
        // Stays null when the handler does not know the path, so callers get null rather than an
        // exception for a missing resource.
        Resource resource = null;
        if (this.sessionHandler.isStoredInContentServices(path)) {
            try {
                DocumentData documentData = this.readInternal(path);
                ByteArrayResource bytes = new ByteArrayResource(documentData.contents, "CS content for " + path.getPath());
                resource = new ContentServicesResource(path, bytes, documentData.lastModified, documentData.filename);
            } catch (IOException e) {
                LOGGER.error(LogEvents.ERROR.CONTENT_SERVICES_NOT_AVAILABLE);
                throw new FoundationRuntimeException("Could not connect to content services for resource path " + path.getPath());
            }
        }
        return resource;
    }

    private DocumentData readInternal(final CanonicalPath path) throws IOException {
        LOGGER.debug("readInternal({})", path);
        // The handler is checked first, so a path it does not know never reaches the repository
        // lookup.
        if (!this.sessionHandler.isStoredInContentServices(path)) {
            throw new FileNotFoundException("The requested resource [" + path.getPath() + "] could not be found.");
        }

        byte[] bytes = null;
        Session session = this.sessionHandler.getResourceRepositorySession();
        // The repository path is the sync path, a slash, then the canonical path; for example, a
        // sync path /sync and the path css/a.css give /sync/css/a.css. The object found is cast to
        // Document.
        Document document = (Document) session.getObjectByPath(this.synchronizer.getSyncPath() + "/" + path.getPath());

        Calendar lastModified = document.getLastModificationDate();

        // This is the raw CMIS property id for the content stream file name, which is passed on to
        // ContentServicesResource.
        String filename = (String) document.getPropertyValue("cmis:contentStreamFileName");

        InputStream inputStream = document.getContentStream().getStream();
        // The stream is closed quietly even when copying fails, so an error on close never hides a
        // read error.
        try {
            bytes = IOUtils.toByteArray(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        // The last modification date is converted to epoch milliseconds.
        return new DocumentData(bytes, lastModified.getTimeInMillis(), filename);
    }

    @Override
    public byte[] zip(final String directoryPath) throws IOException {
        byte[] result = null;
        // The request names one folder path, and directoryPath is passed exactly as given.
        ResourceBundleRequest resourceBundleRequest = this.createResourceBundleRequest(directoryPath);
        Writer writer = this.marshallResourceBundleRequest(resourceBundleRequest);

        // A random UUID name keeps concurrent requests from clashing in the shared request folder.
        final String fileName = UUID.randomUUID().toString() + ".xml";
        ContentStream contentStream = this.createContentStream(writer, fileName);

        // Creating the request document and reading its first rendition happen in one call; the
        // returned stream is closed here once it has been copied into the byte array.
        InputStream resourceZipInputStream = this.getResourceZip(contentStream, fileName);
        try {
            result = IOUtils.toByteArray(resourceZipInputStream);
        } finally {
            IOUtils.closeQuietly(resourceZipInputStream);
        }
        return result;
    }

    @Override
    public void copy(final String directoryPath, File targetDirectory) throws IOException {
        byte[] zip = this.zip(directoryPath);
        File tempDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
        ZipUtil.expandZipFile(new ZipInputStream(new ByteArrayInputStream(zip)), tempDir);
        FileUtils.copyDirectory(new File(tempDir, directoryPath), targetDirectory);
        FileUtils.deleteQuietly(tempDir);
    }

    private InputStream getResourceZip(ContentStream contentStream, final String fileName) {
        Session session = this.sessionHandler.getResourceRepositorySession();
        // Request documents go into the fixed /Resource Bundle Requests folder, and properties
        // gives them the bb:resourcebundlerequest type.
        Folder folder = (Folder) session.getObjectByPath("/Resource Bundle Requests");
        Document resourceZip = folder.createDocument(this.properties(fileName), contentStream,
            VersioningState.NONE);
        // Only the first rendition is used; an empty rendition list makes get(0) throw
        // IndexOutOfBoundsException.
        Rendition rendition = resourceZip.getRenditions().get(0);
        return rendition.getContentStream().getStream();
    }

    private ContentStream createContentStream(Writer writer, final String fileName)
        throws UnsupportedEncodingException {
        // The length given to CMIS is the UTF-8 byte count, not the character count, so multibyte
        // characters are counted correctly.
        byte[] content = writer.toString().getBytes("UTF-8");
        InputStream resourceBundleRequestInputStream = new ByteArrayInputStream(content);
        BigInteger fileLength = BigInteger.valueOf(content.length);
        return new ContentStreamImpl(fileName, fileLength, "application/xml", resourceBundleRequestInputStream);
    }

    private Writer marshallResourceBundleRequest(ResourceBundleRequest resourceBundleRequest) {
        Writer writer = new StringWriter();
        try {
            synchronized (this.marshaller) {
                this.marshaller.marshal(resourceBundleRequest, writer);
            }
            return writer;
        } catch (JAXBException e) {
            throw new FoundationRuntimeException("Error marshalling Resource Bundle Request", e);
        }
    }

    private ResourceBundleRequest createResourceBundleRequest(final String directoryPath) {
        ResourceBundleRequest resourceBundleRequest = new ResourceBundleRequest();
        resourceBundleRequest.addPath(new FolderPath(directoryPath));
        return resourceBundleRequest;
    }

    /**
     * Sets the CMIS object type and the name, where the name is the UUID-based .xml file name.
     */
    private Map<String, String> properties(final String fileName) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, "bb:resourcebundlerequest");
        properties.put(PropertyIds.NAME, fileName);
        return properties;
    }

    /**
     * Does nothing when the configuration is enabled. Otherwise it logs an error and throws
     * FoundationConfigurationException, or it only logs a warning when errorIfUnavailable is
     * false.
     */
    protected void checkContentProxyIsConfigured(final boolean errorIfUnavailable) {
        if (!this.contentConfiguration.isEnabled()) {
            if (errorIfUnavailable) {
                LOGGER.error(LogEvents.ERROR.CONTENT_SERVICES_NOT_CONFIGURED);
                throw new FoundationConfigurationException(LogEvents.ERROR.CONTENT_SERVICES_NOT_CONFIGURED.getMessage());
            } else {
                LOGGER.warn(LogEvents.WARN.CONTENT_SERVICES_NOT_CONFIGURED);
            }
        }
    }

    /**
     * Holds one document's bytes, its last modification time in epoch milliseconds and its content
     * file name, as readInternal reads them.
     */
    private class DocumentData {
        private final byte[] contents;
        private final long lastModified;
        private final String filename;

        DocumentData(final byte[] pContents, final long pLastModified, final String pFilename) {
            // The array is copied, so a null pContents throws NullPointerException here.
            this.contents = Arrays.copyOf(pContents, pContents.length);
            this.lastModified = pLastModified;
            this.filename = pFilename;
        }
    }
}
