/*
 * Builds a ZIP rendition from an uploaded XML request that lists repository paths.
 * `createRenditions` acts only on `bb:resourcebundlerequest` documents and calls
 * `createZipFromRequest`. That method unmarshals the XML with JAXB over a StAX reader, writes
 * directory entries for the parents of every folder path, then resolves each listed path under
 * `/contextRoot/` in `resourceRepository` and adds it. Folders are added recursively and documents
 * with their content. The whole ZIP is buffered in memory and returned with its rendition
 * metadata, while updates are always refused.
 */
package com.galdalor.portal.contentservices.trade.rendition;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.trade.AbstractPath;
import com.galdalor.portal.commons.api.trade.FilePath;
import com.galdalor.portal.commons.api.trade.FolderPath;
import com.galdalor.portal.commons.api.trade.ResourceBundleRequest;
import com.galdalor.portal.contentservices.rendition.engine.RenditionEngine;
import com.galdalor.portal.contentservices.trade.logging.LogEvents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RenditionDataImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * RenditionEngine which handles bb:resourcebundle. Expects a bb:resourcebundlerequest, and creates a ZIP out of the
 * paths as specified in the request. When updated an error is thrown.
 */
@Component("resourceBundleRenditionEngine")
public class ResourceBundleRenditionEngine extends RenditionEngine {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ResourceBundleRenditionEngine.class);
    /**
     * Built once in the constructor and shared across calls; each parse creates its own
     * `Unmarshaller` from it.
     */
    private final JAXBContext jaxbContext;
    private final CmisService cmisService;

    @Autowired
    public ResourceBundleRenditionEngine(final CmisService pCmisService) throws JAXBException {
        super("bb:resourcebundle");
        cmisService = pCmisService;
        // The context must know all three classes so that a request whose paths hold folder and
        // file elements can be unmarshalled into the right `AbstractPath` subtypes.
        jaxbContext = JAXBContext.newInstance(ResourceBundleRequest.class, FolderPath.class, FilePath.class);
    }

    @Override
    public Map<RenditionData, OutputStream> createRenditions(final ObjectData objectData, final InputStream inStream,
        final Object... args) {
        LOGGER.debug("createRenditions");

        // Only this object type gets a rendition; any other type falls through to the empty map
        // below.
        if ("bb:resourcebundlerequest".equals(objectData.getProperties().getProperties().get("cmis:objectTypeId")
                .getFirstValue())) {
            LOGGER.debug("Found a bb:resourcebundlerequest document trying to create a rendition");

            final ByteArrayOutputStream outputStream;
            // JAXB and I/O failures are logged and rethrown as unchecked `CmisRuntimeException`s,
            // so callers see a CMIS error instead of a checked exception.
            try {
                outputStream = createZipFromRequest(inStream);
            } catch (final JAXBException e) {
                LOGGER.error(LogEvents.ERROR.CREATE_RENDITIONS_PARSING_EXCEPTION, e);
                throw new CmisRuntimeException("Parsing error", e);
            } catch (final IOException e) {
                LOGGER.error(LogEvents.ERROR.CREATE_RENDITIONS_IO_EXCEPTION, e);
                throw new CmisRuntimeException("I/O error", e);
            }
            // The rendition file name is the document name with its last extension swapped for
            // `.zip`, e.g. `bundle.xml` becomes `bundle.zip` and `a.b.xml` becomes `a.b.zip`.
            final String name = (String) objectData.getProperties().getProperties().get("cmis:name").getFirstValue();
            // The length reported is the byte count of the finished ZIP, which is complete because
            // `createZipFromRequest` closed the zip stream before returning.
            final RenditionDataImpl impl = new RenditionDataImpl(generateSid(), "application/zip", BigInteger
                    .valueOf(outputStream.size()), getKind(), StringUtils.stripFilenameExtension(name) + ".zip", null,
                    null, null);
            final Map<RenditionData, OutputStream> map = new HashMap<RenditionData, OutputStream>();
            map.put(impl, outputStream);
            return map;
        }

        return Collections.emptyMap();
    }

    @Override
    public Map<RenditionData, OutputStream> updateRenditions(final ObjectData objectData, final InputStream inStream,
        final Object... args) {
        // Every update is refused, so changing a request document never regenerates its ZIP.
        LOGGER.error(LogEvents.ERROR.UPDATE_RENDITIONS_NOT_SUPPORTED);
        throw new CmisNotSupportedException("Update of bb:resourcebundlerequest renditions is not supported");
    }

    public Map<RenditionData, OutputStream> createParentRenditions(final ObjectData objectData, final Object... args) {
        // Returns null, not an empty map, so callers must check for null.
        return null;
    }

    /**
     * Parses the request and creates a ZIP.
     * 
     * @param in InputStream with XML
     * @return ByteArrayOutputStream with the ZIP.
     * @throws JAXBException Error occurs if the XML file is incorrect and cannot be parsed.
     * @throws IOException Exception on I/O operations
     */
    private ByteArrayOutputStream createZipFromRequest(final InputStream in) throws JAXBException, IOException {
        LOGGER.debug("createZipFromRequest");
        // A fresh `Unmarshaller` is created per call because unmarshallers are not thread-safe,
        // unlike the shared `JAXBContext`.
        final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        // DTDs and external entities are disabled for the uploaded XML
        final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        final XMLStreamReader xmlReader;
        try {
            // Because a `Reader` is passed, the bytes are always decoded as UTF-8 and any encoding
            // named in the XML declaration is not used.
            xmlReader = xmlInputFactory.createXMLStreamReader(new InputStreamReader(in, "UTF-8"));
        } catch (final XMLStreamException e) {
            // A malformed stream is wrapped as a `JAXBException`, so `createRenditions` reports it
            // as a parsing error.
            throw new JAXBException(e);
        }
        final ResourceBundleRequest request = (ResourceBundleRequest) unmarshaller.unmarshal(xmlReader);

        final List<String> folders = new ArrayList<String>(request.getPaths().size());
        final List<String> files = new ArrayList<String>(request.getPaths().size());

        // Paths are split by kind; only the folder list feeds `createParents`.
        for (final AbstractPath path : request.getPaths()) {
            if (path.isFolder()) {
                folders.add(path.getPath());
            } else {
                files.add(path.getPath());
            }
        }

        // The entire ZIP is held in memory, so its size is bounded by heap.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ZipOutputStream zipOut = new ZipOutputStream(out);

        // Parent directory entries are written before the paths themselves; when `addObjectToZip`
        // later reaches the same directory name, `putNewEntry` rejects the duplicate and it is
        // skipped.
        createParents(zipOut, folders);
        addPathsToZip(zipOut, request.getPaths());

        // Closing finishes the last entry and writes the ZIP central directory; without it the
        // bytes in `out` are not a readable archive.
        zipOut.close();

        return out;
    }

    /**
     * Creates entries for the parent directories of the paths in the argument {@code relativePaths}.
     * 
     * @param zipOut ZipOutputStream.
     * @param relativePaths Paths whose parent directories need to be created.
     * @throws IOException Exception on I/O errors.
     */
    private void createParents(final ZipOutputStream zipOut, final List<String> relativePaths) throws IOException {
        // The set removes parent directories shared by several paths, e.g. `a/b` and `a/c` both
        // yield `a/` once; its iteration order, and so the entry order, is unspecified.
        final Set<String> folderSet = new HashSet<String>();
        for (final String relativePath : relativePaths) {
            // The last component is excluded because the path itself is added later. For `a/b/c`
            // this adds `a/` and `a/b/`, and for `a` it adds nothing. `split` drops trailing
            // empties, so `a/b/` gives only `a/`, while a leading slash in `/a/b` yields entries
            // `/` and `/a/`.
            final String[] directoryHierarchy = relativePath.split("/");
            final StringBuilder currentDir = new StringBuilder(100);
            for (int i = 0; i < directoryHierarchy.length - 1; i++) {
                final String hierarchyComponent = directoryHierarchy[i];
                currentDir.append(hierarchyComponent).append('/');
                final String currentDirString = currentDir.toString();
                folderSet.add(currentDirString);
            }
        }

        for (final String folder : folderSet) {
            LOGGER.debug("Adding entry for {}", folder);
            putNewEntry(zipOut, folder);
            zipOut.closeEntry();
        }
    }

    /**
     * `putNextEntry` throws `ZipException` for a name already in the archive; this turns that into
     * `false` so callers can skip writing content.
     */
    private static boolean putNewEntry(final ZipOutputStream zipOut, final String name) throws IOException {
        try {
            zipOut.putNextEntry(new ZipEntry(name));
            return true;
        } catch (final ZipException e) {
            LOGGER.debug("Entry {} already added, skipping", name);
            return false;
        }
    }

    /**
     * Adds all paths in {@code paths} to the ZIP, while keeping relative paths.
     * 
     * @param zipOut ZipOutputStream.
     * @param paths Paths (both files and folders) which needs to be added.
     * @throws IOException Exception on I/O related errors.
     */
    private void addPathsToZip(final ZipOutputStream zipOut, final List<AbstractPath> paths) throws IOException {
        // An object that cannot be found is logged at debug and skipped, so the ZIP is still built
        // from the paths that do exist.
        for (final AbstractPath path : paths) {
            ObjectData object;
            try {
                object = getObjectFromContextRootOrTypeDefinitions(path);
                addObjectToZip(zipOut, object);
            } catch (final CmisObjectNotFoundException e) {
                LOGGER.debug("Missing object {}, skipping", path.getPath());
            }

        }
    }

    private ObjectData getObjectFromContextRootOrTypeDefinitions(final AbstractPath path) {
        // Each request path is relative to `/contextRoot/` in the `resourceRepository` repository,
        // e.g. `css/main.css` is looked up as `/contextRoot/css/main.css`.
        final ObjectData object = cmisService.getObjectByPath("resourceRepository", "/contextRoot/"
                + path.getPath(), null, false, IncludeRelationships.NONE, null, false, false, null);
        return object;
    }

    /**
     * Adds an {@code object} to the ZIP.
     * 
     * @param zipOut ZipOutputStream.
     * @param object CMIS node.
     * @throws IOException IO errors.
     */
    private void addObjectToZip(final ZipOutputStream zipOut, final ObjectData object) throws IOException {
        // `replaceAll` removes every occurrence of `/contextRoot/`, not just the prefix, so
        // `/contextRoot/css/main.css` becomes the entry name `css/main.css`.
        final String path = (String) object.getProperties().getProperties().get("cmis:path").getFirstValue();
        final String zipPath = path.replaceAll("/contextRoot/", "");

        if (object.getBaseTypeId() == BaseTypeId.CMIS_FOLDER) {
            LOGGER.debug("Adding entry for {}", zipPath);

            // A trailing slash is what marks a ZIP entry as a directory.
            putNewEntry(zipOut, zipPath + "/");
            zipOut.closeEntry();

            // Children are added depth-first by recursing into this method, so nested folders and
            // their documents are all included.
            final List<ObjectInFolderData> children =
                    cmisService.getChildren("resourceRepository", object.getId(), null, null, false,
                            IncludeRelationships.NONE, null, false, null, null, null).getObjects();
            for (final ObjectInFolderData child : children) {
                addObjectToZip(zipOut, child.getObject());
            }
        } else if (object.getBaseTypeId() == BaseTypeId.CMIS_DOCUMENT) {
            LOGGER.debug("Adding entry for {}", zipPath);

            // Content is streamed only when the entry was newly added, so a document reached
            // twice, once listed directly and once inside a listed folder, is written once.
            if (putNewEntry(zipOut, zipPath)) {
                final InputStream in =
                        cmisService.getContentStream("resourceRepository", object.getId(), null, null, null, null)
                                .getStream();
                // The content stream is closed even if copying into the ZIP fails.
                try {
                    IOUtils.copy(in, zipOut);
                } finally {
                    in.close();
                }
                zipOut.closeEntry();
            }
        }
    }
}
