package com.galdalor.portal.contentservices.trade.listener;

import static com.galdalor.portal.contentservices.trade.TradeConstants.BUNDLE_FOLDER;
import static com.galdalor.portal.contentservices.trade.TradeConstants.RESOURCE_REPOSITORY;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.commons.utils.PathUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ObjectPropertiesParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ParentFolderIdParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.RepositoryObjectParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.TypeDefinitionParam;
import com.galdalor.portal.contentservices.trade.logging.LogEvents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Listener helper to factor common code out of resource bundle listeners
 */
abstract class AbstractBundleListener {

    /**
     * Static and shared by every subclass: each constructor adds its own accepted type, so the set
     * holds the types of all listeners built so far.
     */
    private static final Set<String> ACCEPTED_CMIS_TYPES = new HashSet<String>();

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(AbstractBundleListener.class);

    private CmisService cmisService;

    @Autowired
    public AbstractBundleListener(CmisService pCmisService) {
        this.cmisService = pCmisService;
        // Calls an abstract method from the constructor, so subclass overrides must not depend on
        // their own fields.
        ACCEPTED_CMIS_TYPES.add(getAcceptedCmisType());
    }

    /**
     * BeforeCreateObjectHandlerMethod
     *
     * @param typeDefinition parameter with the type definition
     * @param properties parameter with object properties
     * @param parentFolderId parameter with parent folder ID
     */
    public void validateBundle(@TypeDefinitionParam TypeDefinition typeDefinition,
                                     @ObjectPropertiesParam Properties properties,
                                     @ParentFolderIdParam String parentFolderId) {

        // Checks in both directions: accepted bundle types only inside the bundle folder, and that
        // folder only for accepted types.
        String objectTypeId = typeDefinition.getId(); 
        ObjectData parentFolder = cmisService.getObject(RESOURCE_REPOSITORY, parentFolderId, null, false,
                IncludeRelationships.NONE, null, false, false, null);
        String path = (String) ((PropertyData) parentFolder.getProperties().getProperties().get(PropertyIds.PATH))
                .getFirstValue();
         
        // startsWith is a prefix test, so any path that begins with the folder name matches,
        // nested folders included.
        if (path.startsWith(BUNDLE_FOLDER) && !ACCEPTED_CMIS_TYPES.contains(objectTypeId)) {
            LOGGER.error(LogEvents.ERROR.INCORRECT_CMIS_TYPE, objectTypeId);
            throw new CmisConstraintException("Only " + ACCEPTED_CMIS_TYPES.toString() + " bundles can be created in " + BUNDLE_FOLDER);

        }
        if (ACCEPTED_CMIS_TYPES.contains(objectTypeId) && !path.startsWith(BUNDLE_FOLDER)) {
            LOGGER.error(LogEvents.ERROR.INCORRECT_BUNDLE_FOLDER, path, BUNDLE_FOLDER);
            throw new CmisConstraintException(ACCEPTED_CMIS_TYPES.toString() + " bundles can only be created in " + BUNDLE_FOLDER);
        }
    }

    /**
     * AfterCreateObjectHandlerMethod
     *
     * @param objectDataParam parameter with the new object data
     */
    public void unpackResourceBundle(@RepositoryObjectParam ObjectData objectDataParam) {
  
        // Get object type
        String objectTypeId = (String) ((PropertyData) objectDataParam.getProperties().getProperties().get(PropertyIds.OBJECT_TYPE_ID)).getFirstValue();
      
        // Get CMIS path
        String path = (String) ((PropertyData) objectDataParam.getProperties().getProperties().get(PropertyIds.PATH)).getFirstValue();
              
        // Only objects of this listener's own type are unpacked; other created objects pass
        // through untouched.
        if (getAcceptedCmisType().equals(objectTypeId)) {

            LOGGER.debug("unpackResourceBundle: {}", path);

            File resourceBundle = null;
            ZipFile zipFile = null;
            try {
                // The colon in the type id is replaced so the temp file prefix holds no colon,
                // e.g. "bb:resourcebundle" becomes "bb_resourcebundle".
                resourceBundle = File.createTempFile(getAcceptedCmisType().replace(":", "_"), ".zip", new File(System.getProperty("java.io.tmpdir")));

                try (InputStream bundleStream = cmisService.getContentStream(RESOURCE_REPOSITORY, objectDataParam.getId(), null, null, null, null).getStream();
                        FileOutputStream bundleOut = new FileOutputStream(resourceBundle)) {
                    IOUtils.copy(bundleStream, bundleOut);
                }

                zipFile = new ZipFile(resourceBundle);

                // Every entry name is checked before anything is written, so an archive with one
                // bad name creates nothing in the repository.
                checkZipHasTraversal(zipFile);

                Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

                while (zipEntries.hasMoreElements()) {
                    ZipEntry zipEntry = zipEntries.nextElement();
                    if (zipEntry.isDirectory()) {
                        // Directory entry names end with '/', so the last character is dropped,
                        // e.g. "img/" becomes "img".
                        String name = zipEntry.getName().substring(0, zipEntry.getName().length() - 1);
                        createFolder(getDestinationDirectoryForExtractedItems() + "/" + name);
                    } else {
                        createFile(zipFile, zipEntry, objectDataParam);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a traversal check, is rethrown as a CMIS runtime error
                // carrying the bundle path.
                throw new CmisRuntimeException("Error unpacking " + path, e);
            } finally {
                // The temp copy is removed on both success and failure.
                IOUtils.closeQuietly(zipFile);
                FileUtils.deleteQuietly(resourceBundle);
            }

        } 
    }

    private void checkZipHasTraversal(ZipFile zipFile) throws DataException {
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        while(zipEntries.hasMoreElements()) {
            ZipEntry zipEntry = zipEntries.nextElement();
            //This throws exception when name of the resource in the zip has directory traversal
            PathUtils.cleanPath(zipEntry.getName());
        }
    }

    private void createFile(ZipFile zipFile, ZipEntry zipEntry, ObjectData objectDataParam) throws IOException, SAXException, TikaException {
        // Entries at the archive root have no '/', giving -1 here.
        int separatorIndex = zipEntry.getName().lastIndexOf('/');
        // entries at the archive root go directly into the destination directory
        String parentPathToCreate = separatorIndex < 0 ? getDestinationDirectoryForExtractedItems()
                : getDestinationDirectoryForExtractedItems() + "/" + zipEntry.getName().substring(0, separatorIndex);
        // Repository paths are absolute, so a leading slash is added to the relative destination
        // path.
        String parentPath = "/" + parentPathToCreate;
        String filename = zipEntry.getName().substring(zipEntry.getName().lastIndexOf('/') + 1);
        String path = "/" + getDestinationDirectoryForExtractedItems() + "/" + zipEntry.getName();
        String existingDocumentId = null;
        try {
            // An existing document at the same path is deleted before the upload, so unpacking a
            // bundle again replaces earlier files rather than failing on a name clash.
            existingDocumentId = cmisService.getObjectByPath(RESOURCE_REPOSITORY, path, null, false,
                    IncludeRelationships.NONE, null, false, false, null).getId();
        } catch (CmisObjectNotFoundException e) {
            LOGGER.debug("Object with path: [{}], not found", path);
        }
        PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty(new PropertyStringImpl(PropertyIds.NAME, Arrays.asList(filename)));
        properties.addProperty(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, Arrays.asList(getCmisTypeForUnzippedStoredResource(filename))));
        addRequiredPropertiesToDocumentOnSave(properties, objectDataParam);

        LOGGER.debug("File: Parent={},name={}", parentPath, filename);
        LOGGER.debug("File: zipname={}", zipEntry.getName());
        String parentFolderId;
        try {
            parentFolderId = cmisService.getObjectByPath(RESOURCE_REPOSITORY, parentPath, null, false,
                    IncludeRelationships.NONE, null, false, false, null).getId();
        } catch (CmisObjectNotFoundException e) {
            // A missing parent folder is created together with any missing ancestors.
            parentFolderId = createFolder(parentPathToCreate);
        }
        InputStream entryStream = zipFile.getInputStream(zipEntry);
        // This stream is used up by detection, so fresh streams are opened below for the upload
        // and for validation.
        Metadata metadata = detectContentMetadata(filename, entryStream);
        IOUtils.closeQuietly(entryStream);

        String mimeType = null;
        if(metadata.get(HttpHeaders.CONTENT_TYPE) != null) {
            mimeType =  metadata.get(HttpHeaders.CONTENT_TYPE);
        }
        if(metadata.get(HttpHeaders.CONTENT_ENCODING) != null) {
            // If only an encoding is detected, mimeType is still null here and the result starts
            // with "null".
            mimeType += "; charset=" + metadata.get(HttpHeaders.CONTENT_ENCODING);
        }
        ContentStreamImpl contentStream = new ContentStreamImpl(filename, BigInteger.valueOf(zipEntry.getSize()),
                mimeType, zipFile.getInputStream(zipEntry));

        Set<String> messages = validateFile(filename, zipFile.getInputStream(zipEntry));
        // Null and an empty set both mean valid; any message skips the upload of this file, which
        // keeps an earlier one at its path, but lets the other entries go on.
        if (null != messages && 0 != messages.size()) {
            for (String message : messages) {
                LOGGER.error(LogEvents.ERROR.INVALID_FILE, filename, message); 
            }
        } else {
            if (existingDocumentId != null) {
                //overwriting unzipped objects
                cmisService.deleteObject(RESOURCE_REPOSITORY, existingDocumentId, true, null);
            }
            // No versioning state: the repository picks the one its type takes (cmis:document is versionable).
            cmisService.createDocument(RESOURCE_REPOSITORY, properties, parentFolderId, contentStream,
                    null, null, null, null, null);
        }
    }

    /**
     * Takes a path with no leading slash and returns the id of the folder, creating it and any
     * missing parents recursively, e.g. "a/b/c" may create "a", then "a/b", then "a/b/c".
     */
    protected String createFolder(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String folderId;
        try {
            folderId = cmisService.getObjectByPath(RESOURCE_REPOSITORY, "/" + path, null, false,
                    IncludeRelationships.NONE, null, false, false, null).getId();
            LOGGER.debug("Folder '" + path + "' already exists skipping.");
        } catch (CmisObjectNotFoundException e) {
            LOGGER.debug("Create folder path={}, name={}", path, name);
            PropertiesImpl properties = new PropertiesImpl();
            properties.addProperty(new PropertyStringImpl(PropertyIds.NAME, Arrays.asList(name)));
            String parentPath = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
            String parentFolderId;
            try {
                parentFolderId = cmisService.getObjectByPath(RESOURCE_REPOSITORY, "/" + parentPath, null, false,
                        IncludeRelationships.NONE, null, false, false, null).getId();
            } catch (CmisObjectNotFoundException e1) {
                parentFolderId = createFolder(parentPath);
            }
            folderId = cmisService.createFolder(RESOURCE_REPOSITORY, properties, parentFolderId, null, null, null, null);
        }
        return folderId;
    }

    /**
     * Auto-detection uses the file name as a hint together with the content bytes; the parsed text
     * is discarded and only the metadata is kept.
     */
    private Metadata detectContentMetadata(String filename, InputStream inputStream) throws IOException, SAXException, TikaException {
        Metadata metadata = new Metadata();
        metadata.set("resourceName", filename);
        ContentHandler handler = new DefaultHandler();
        Parser parser = new AutoDetectParser();

        ParseContext parseContext = new ParseContext();

        parser.parse(inputStream, handler, metadata, parseContext);
        return metadata;
    }

    /**
     * Get type of CMIS object which must be detected to be processed by the current implementation
     */
    protected abstract String getAcceptedCmisType();

    /**
     * Gives the name of destination directory for resources from zip
     * archive
     *
     * @return name of destination directory
     */
    protected abstract String getDestinationDirectoryForExtractedItems();

    /**
     * Allows the implementation to specify the CMIS types for resources in resource bundle.
     * The method can be implemented to give more fine-grained CMIS type selection
     * according to the stored resource file name.
     *
     * @param filename - name of the resource file being stored
     * @return the type of CMIS resource to use to store the
     * given resource to CMIS repository
     */
    protected abstract String getCmisTypeForUnzippedStoredResource(String filename);

    /**
     * Allows implementation to add additional runtime options to document properties being created
     * @param cmisProperties properties to be stored
     * @param objectDataParam data of the bundle object being unpacked
     */
    protected void addRequiredPropertiesToDocumentOnSave(PropertiesImpl cmisProperties, ObjectData objectDataParam) { //NOSONAR may be overridden by implementors

    }

    /**
     * Extracting files from a resource bundle archive - allows implementation
     * to specify the (optional) validation criteria that each stored file will
     * pass before being stored to repository
     *
     * @param fileName - The name of file being extracted
     * @param inputStream - Data stream for the resource file being stored
     * @return Set of validation error messages or null if no errors
     */
    protected abstract Set<String> validateFile(String fileName, InputStream inputStream);

}
