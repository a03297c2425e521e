/*
 * Serves resources from a content services repository reached through a CMIS session, treating as
 * present only the canonical paths that the ResourcePathSynchronizer has registered with the
 * session handler. Single-resource methods first call sync, then check that registry, then load
 * the document's bytes, last-modified time and file name through readInternal. Whole directories
 * take a different route: zip marshals a ResourceBundleRequest to XML, stores it as a new document
 * in the repository and returns the first rendition of that document as the archive. copy builds
 * on zip by expanding the archive into a temporary directory.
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
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

/**
 * Implementation of the ResourceReader interface that retrieves resources
 * from Content Services.
 * <p>
 * Before a resource is looked up, resource paths are synchronized from Content
 * Services via the {@link ResourcePathSynchronizer}; only resources registered
 * in the session handler are read.
 * <p>
 * Directories are zipped by submitting a resource bundle request to Content
 * Services and reading the resulting rendition.
 */
public class ContentServicesResourceReader extends AbstractResourceReader {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentServicesResourceReader.class);

    /**
     * Supplies the CMIS session and the registry of paths known to be stored in content services;
     * the synchronizer fills that registry.
     */
    protected ContentServicesSessionHandler sessionHandler;
    /**
     * Its getSyncPath gives the repository folder that every canonical path is relative to.
     */
    protected ResourcePathSynchronizer synchronizer;
    /**
     * Shared by all zip calls on this instance, which is why marshalling locks on it.
     */
    private Marshaller marshaller;
    private ContentConfiguration contentConfiguration;

    /**
     * Creates a new {@link ContentServicesResourceReader}
     *
     * @param pContentConfiguration the {@link ContentConfiguration} used.
     * @param pSessionHandler the {@link ContentServicesSessionHandler} used.
     * @param pSynchronizer the {@link ResourcePathSynchronizer} used.
     * @throws FoundationConfigurationException if {@code Content Services} isn't
     *             configured.
     */
    public ContentServicesResourceReader(ContentConfiguration pContentConfiguration,
                                         ContentServicesSessionHandler pSessionHandler,
                                         ResourcePathSynchronizer pSynchronizer) {
        // Passing true means a disabled content configuration makes this constructor throw
        // FoundationConfigurationException instead of only logging a warning.
        this(pContentConfiguration, pSessionHandler, pSynchronizer, true);
    }

    /**
     * Creates a new {@link ContentServicesResourceReader}. If Content Services
     * is not configured, throws configuration exception or logs a warning.
     *
     * @param pContentConfiguration    the {@link ContentConfiguration} used.
     * @param pSessionHandler          the {@link ContentServicesSessionHandler} used.
     * @param pSynchronizer            the {@link ResourcePathSynchronizer} used.
     * @param pErrorOnStartupIfCSUnavailable flag to produce error or warning
     *                                       message if CS unavailable.
     */
    protected ContentServicesResourceReader(ContentConfiguration pContentConfiguration,
                                            ContentServicesSessionHandler pSessionHandler,
                                            ResourcePathSynchronizer pSynchronizer,
                                            boolean pErrorOnStartupIfCSUnavailable) {
        this.contentConfiguration = pContentConfiguration;
        this.sessionHandler = pSessionHandler;
        this.synchronizer = pSynchronizer;

        try {
            // The marshaller is built once per instance and reused by zip; Marshaller instances
            // are not thread-safe, so each marshalling call synchronizes on it.
            JAXBContext jaxbContext = JAXBContext.newInstance(ResourceBundleRequest.class, FilePath.class, FolderPath.class);
            this.marshaller = jaxbContext.createMarshaller();
        } catch (JAXBException e) {
            throw new FoundationRuntimeException(
                    "Could not create JAXBContext/Marshaller for " + this.getClass().getName(), e);
        }

        // Runs after the fields are assigned because it reads contentConfiguration; with false the
        // reader is still built when content services is disabled.
        checkContentProxyIsConfigured(pErrorOnStartupIfCSUnavailable);
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#read(CanonicalPath)
     */
    @Override
    public byte[] read(CanonicalPath path) throws IOException {
        LOGGER.trace("read({})", path);

        // sync with cs repository
        synchronizer.sync();

        // readInternal throws FileNotFoundException for an unregistered path, so read never
        // returns null.
        DocumentData documentData = readInternal(path);

        return documentData.contents;
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#readAsString(CanonicalPath)
     */
    @Override
    public String readAsString(CanonicalPath path) throws IOException {
        LOGGER.trace("readAsString({})", path);

        // sync with cs repository
        synchronizer.sync();

        // read makes its own sync call and throws for unknown paths; its bytes are decoded as
        // UTF-8.
        return new String(read(path), "UTF-8");
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#exists(CanonicalPath)
     */
    @Override
    public boolean exists(CanonicalPath path) {
        LOGGER.trace("exists({})", path);

        // sync with cs repository
        synchronizer.sync();

        // Answered from the session handler's registry alone, without fetching the document from
        // the repository.
        return sessionHandler.isStoredInContentServices(path);
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#resolve(CanonicalPath)
     */
    @Override
    public Resource resolve(CanonicalPath path) {
        LOGGER.trace("resolve({})", path);

        // sync with cs repository
        synchronizer.sync();

        // Stays null for an unregistered path, so resolve returns null where read would throw.
        Resource resource = null;

        if (sessionHandler.isStoredInContentServices(path)) {
            try {
                DocumentData documentData = readInternal(path);

                ByteArrayResource bytes = new ByteArrayResource(
                        documentData.contents,
                        "CS content for " + path.getPath());

                // Wraps the bytes together with the document's last-modified time in milliseconds
                // and its stored file name.
                resource = new InMemoryResource(path, bytes, documentData.lastModified, documentData.filename);
            } catch (IOException e) {
                // Any IOException, including the FileNotFoundException from readInternal, is
                // logged and rethrown unchecked because resolve declares no checked exception.
                LOGGER.error(LogEvents.ERROR.CONTENT_SERVICES_NOT_AVAILABLE);
                throw new FoundationRuntimeException("Could not connect to content services for resource path " + path.getPath());
            }
        }

        return resource;

    }

    /*
     * Reads the document contents together with its last modification time and
     * file name.
     */
    private DocumentData readInternal(CanonicalPath path) throws IOException {
        LOGGER.trace("readInternal({})", path);

        // Repeats the registry check so that read and resolve both get FileNotFoundException for
        // unknown paths.
        if (!sessionHandler.isStoredInContentServices(path)) {
            throw new FileNotFoundException("The requested resource [" + path.getPath() + "] could not be found.");
        }
        InputStream inputStream;
        byte[] bytes = null;
        Calendar lastModified;
        String filename;

        Session session = sessionHandler.getResourceRepositorySession();
        // Joins the sync folder and the canonical path with a slash; for example "/Sites/res" and
        // "css/main.css" give "/Sites/res/css/main.css". This reverses the synchronizer's cut of
        // the folder length plus one character. The cast requires the object to be a document.
        Document document = (Document) session.getObjectByPath(synchronizer.getSyncPath() + "/" + path.getPath());
        lastModified = document.getLastModificationDate();
        filename = (String) document.getPropertyValue("cmis:contentStreamFileName");
        inputStream = document.getContentStream().getStream();
        // The stream is read completely and then closed quietly in the finally block, whether or
        // not the read succeeded.
        try {
            bytes = IOUtils.toByteArray(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        // The repository Calendar is reduced to epoch milliseconds for InMemoryResource.
        return new DocumentData(bytes, lastModified.getTimeInMillis(), filename);
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#zip(String)
     */
    @Override
    public byte[] zip(String directoryPath) throws IOException {
        LOGGER.trace("zip({})", directoryPath);

        byte[] result = null;

        // The directory travels as one FolderPath in the request, is marshalled to XML, uploaded
        // as a new document, and the zip comes back as that document's rendition.
        ResourceBundleRequest resourceBundleRequest = createResourceBundleRequest(directoryPath);
        Writer writer = marshallResourceBundleRequest(resourceBundleRequest);

        // A random UUID gives each request document a unique name in the shared request folder, so
        // concurrent zip calls do not collide.
        String fileName = UUID.randomUUID().toString() + ".xml";

        ContentStream contentStream = createContentStream(writer, fileName);

        InputStream resourceZipInputStream = getResourceZip(contentStream, fileName);

        try {
            // The whole archive is buffered in memory before the rendition stream is closed.
            result = IOUtils.toByteArray(resourceZipInputStream);
        } finally {
            IOUtils.closeQuietly(resourceZipInputStream);
        }

        return result;
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#copy(java.lang.String,
     *      java.io.File)
     */
    @Override
    public void copy(String directoryPath, File targetDirectory) throws IOException {
        LOGGER.trace("copy({},{})", directoryPath, targetDirectory);

        // The archive is held in memory in full, then expanded.
        byte[] zip = zip(directoryPath);

        // A fresh UUID-named folder under the system temp directory keeps concurrent copies apart.
        File tempDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());

        ZipUtil.expandZipFile(new ZipInputStream(new ByteArrayInputStream(zip)), tempDir);

        // Only the subtree named by directoryPath inside the archive is copied, so archive entries
        // are expected to carry that path as a prefix; for "themes/default",
        // tempDir/themes/default is copied into targetDirectory.
        FileUtils.copyDirectory(new File(tempDir, directoryPath), targetDirectory);

        FileUtils.deleteQuietly(tempDir);
    }

    private InputStream getResourceZip(ContentStream contentStream, String fileName) {
        Session session = sessionHandler.getResourceRepositorySession();
        // Every bundle request is stored in this fixed repository folder.
        Folder folder = (Folder) session.getObjectByPath("/Resource Bundle Requests");

        // The document is created with the bb:resourcebundlerequest type from properties, without
        // versioning.
        Document resourceZip = folder.createDocument(properties(fileName), contentStream, VersioningState.NONE);
        // Takes the first rendition as the zip, so the repository must have produced at least one
        // rendition by the time createDocument returns.
        Rendition rendition = resourceZip.getRenditions().get(0);
        return rendition.getContentStream().getStream();
    }

    private ContentStream createContentStream(Writer writer, String fileName) throws UnsupportedEncodingException {
        // The declared length is the UTF-8 byte count rather than the character count, so it
        // matches what the stream delivers.
        byte[] content = writer.toString().getBytes("UTF-8");
        InputStream resourceBundleRequestInputStream = new ByteArrayInputStream(content);
        BigInteger fileLength = BigInteger.valueOf(content.length);
        return new ContentStreamImpl(fileName, fileLength, "application/xml", resourceBundleRequestInputStream);
    }

    private Writer marshallResourceBundleRequest(ResourceBundleRequest resourceBundleRequest) {
        Writer writer = new StringWriter();
        try {
            // Locking on the shared marshaller serializes concurrent zip calls only during
            // marshalling.
            synchronized (this.marshaller) {
                this.marshaller.marshal(resourceBundleRequest, writer);
            }
            // The caller reads the XML through the writer's toString.
            return writer;
        } catch (JAXBException e) {
            throw new FoundationRuntimeException("Error marshalling Resource Bundle Request", e);
        }
    }

    private ResourceBundleRequest createResourceBundleRequest(String directoryPath) {
        ResourceBundleRequest resourceBundleRequest = new ResourceBundleRequest();
        resourceBundleRequest.addPath(new FolderPath(directoryPath));
        return resourceBundleRequest;
    }

    private Map<String, String> properties(String fileName) {
        Map<String, String> properties = new HashMap<String, String>();
        // The object type selects the repository's bundle-request handling, and cmis:name reuses
        // the UUID file name.
        properties.put("cmis:objectTypeId", "bb:resourcebundlerequest");
        properties.put("cmis:name", fileName);
        return properties;
    }

    /**
     * Protected so subclasses can repeat the check; with errorIfUnavailable false, a disabled
     * configuration only produces a warning.
     */
    protected void checkContentProxyIsConfigured(boolean errorIfUnavailable) {
        if (!contentConfiguration.isEnabled()) {
            if (errorIfUnavailable) {
                LOGGER.error(LogEvents.ERROR.CONTENT_SERVICES_NOT_CONFIGURED);
                throw new FoundationConfigurationException(
                        LogEvents.ERROR.CONTENT_SERVICES_NOT_CONFIGURED.getMessage());
            }
            LOGGER.warn(LogEvents.WARN.CONTENT_SERVICES_NOT_CONFIGURED);

        }

    }

    /**
     * Immutable holder that carries readInternal's three results back to read and resolve
     * together.
     */
    private class DocumentData {
        private final byte[] contents;
        private final long lastModified;
        private final String filename;

        DocumentData(byte[] pContents, long pLastModified, String pFilename) {
            // Copies the array so the holder does not share the buffer it was given.
            contents = Arrays.copyOf(pContents, pContents.length);
            lastModified = pLastModified;
            filename = pFilename;
        }
    }
}
