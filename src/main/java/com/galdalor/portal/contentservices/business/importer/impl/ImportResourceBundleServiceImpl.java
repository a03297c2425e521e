/*
 * Imports a zip resource bundle into the CMIS repository "resourceRepository" under a checked root
 * folder and returns the ids of the folders and documents it created or updated. The incoming
 * stream is copied to a temp file so it can be opened as a ZipFile. Its entries are walked twice:
 * first in collectPaths, to build the set of repository paths to look up, then again to create
 * missing folders and to create or overwrite documents. A shared collection of known Documents is
 * filled by one query and grows as folders are created, so later steps reuse folders instead of
 * creating them again. Once the temp file exists, it is deleted whether the import succeeds or
 * fails.
 */
package com.galdalor.portal.contentservices.business.importer.impl;

import com.galdalor.portal.contentservices.business.importer.ImportResourceBundleService;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import com.galdalor.portal.contentservices.configuration.FileSystemConfiguration;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesImportException;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiQueryService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImportResourceBundleServiceImpl implements ImportResourceBundleService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportResourceBundleServiceImpl.class);
    /**
     * The whole root path must match, so it needs at least one character and can only hold ASCII
     * letters, digits, hyphen and underscore. It can therefore never carry slashes or dots into
     * repository paths.
     */
    private static final String ALLOWED_ROOT_PATH_REGEX = "[a-zA-Z0-9-_]+";
    private static final String DEFAULT_ROOT_PATH = "contextRoot";
    private static final Pattern ALLOWED_ROOT_PATH_PATTERN = Pattern.compile(ALLOWED_ROOT_PATH_REGEX);

    private final CmisService cmisService;
    private final ContentApiQueryService contentApiQueryService;
    private final FileSystemConfiguration fileSystemConfiguration;

    @Autowired
    public ImportResourceBundleServiceImpl(CmisService cmisService, ContentApiQueryService contentApiQueryService,
        FileSystemConfiguration fileSystemConfiguration) {
        this.cmisService = cmisService;
        this.contentApiQueryService = contentApiQueryService;
        this.fileSystemConfiguration = fileSystemConfiguration;
    }

    @Override
    public Set<String> importResourceBundle(InputStream bundleStream) {
        return importResourceBundle(bundleStream, DEFAULT_ROOT_PATH);
    }

    @Override
    public Set<String> importResourceBundle(InputStream bundleStream, String rootPath) {
        // An empty root path fails here, because the pattern requires one or more characters.
        if (!isSanitized(rootPath)) {
            throw new IllegalArgumentException("rootPath contains forbidden characters. Allowed characters are : "
                + ALLOWED_ROOT_PATH_REGEX);
        }
        Set<String> importedIds = new HashSet<>();
        File resourceBundle = createResourceBundleFile();
        // ZipFile needs a file on disk, so the stream is spooled to the temp file first.
        // bundleStream itself is not closed here.
        try (FileOutputStream resourceBundleOut = new FileOutputStream(resourceBundle)) {
            IOUtils.copy(bundleStream, resourceBundleOut);
        } catch (IOException e) {
            resourceBundle.delete();
            throw new ContentServicesImportException("Error copying the resource bundle", e);
        }
        try(ZipFile zipFile = new ZipFile(resourceBundle)) {
            // A single up-front query covers every path the bundle can touch: each entry, each
            // parent, "/" and the root folder. Most later lookups then happen in memory. The
            // HashSet copy keeps the collection mutable so created folders can be added to it.
            Collection<Document> existingDocuments = new HashSet<>(contentApiQueryService.queryUnrestricted(
                QueryRequest.noDefaults().paths(collectPaths(zipFile, rootPath)).repository("resourceRepository")));

            // This fails with IllegalStateException unless the first query returned the repository
            // root "/", because createFolderStructure starts building from that document.
            String rootPathId = createFolderStructure(existingDocuments, '/' + rootPath);
            final Optional<Document> rootPathDocument = contentApiQueryService.queryUnrestricted(
                QueryRequest.noDefaults().ids(Collections.singletonList(rootPathId)).repository("resourceRepository"))
                .stream()
                .findAny();
            rootPathDocument.ifPresent(existingDocuments::add);

            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                if (zipEntry.isDirectory()) {
                    // For root "site" and entry "css/", this yields "site/css/" and then
                    // "site/css". The path has no leading slash, but getExistingFolder ignores
                    // slashes at both ends and the split skips empty segments, so it still matches
                    // "/site/css".
                    String path = rootPath + '/' + zipEntry.getName();
                    path = removeTrailing(path);
                    importedIds.add(createFolderStructure(existingDocuments, path));
                } else {
                    ZippedResource zippedResource = new ZippedResource(zipEntry, rootPath);
                    // The whole parent chain is made to exist before the file is written. The
                    // parent id is recorded too, so the result also includes folder ids, and the
                    // set drops repeats.
                    String parentId = createFolderStructure(existingDocuments, zippedResource.parentPath);
                    importedIds.add(parentId);
                    // Files are matched by exact, case-sensitive path. Folders, by contrast, are
                    // matched ignoring case.
                    Optional<Document> existingDocument = existingDocuments.stream()
                        .filter(d -> d.path().equals(zippedResource.path))
                        .findFirst();
                    importedIds.add(createFile(parentId, existingDocument, zipFile, zippedResource));
                }
            }
        } catch (IOException e) {
            // Covers failures both when opening the archive and when reading entry streams during
            // createFile.
            throw new ContentServicesImportException("Error unpacking resource bundle", e);
        } finally {
            resourceBundle.delete();
        }
        return importedIds;
    }

    private File createResourceBundleFile() {
        try {
            // The temp file is named bb_resourcebundle…zip and is placed in the configured temp
            // directory.
            return File.createTempFile("bb_resourcebundle", ".zip",
                new File(fileSystemConfiguration.getTempDir()));
        } catch (IOException e) {
            throw new ContentServicesImportException("Could not create resource bundle temp file");
        }
    }

    private String createFile(String parentId, Optional<Document> existingDocument, ZipFile zipFile,
        ZippedResource zippedResource) throws IOException {
        LOGGER.debug("File: Parent={},name={}", zippedResource.parentPath, zippedResource.filename);
        LOGGER.debug("File: zipname={}", zippedResource.zipEntry.getName());
        // The stream reads directly from the open ZipFile, so it must be consumed before the
        // try-with-resources closes the archive. The declared size is the entry's getSize, which
        // is -1 when the size is unknown.
        ContentStream contentStream = new ContentStreamImpl(zippedResource.filename, zippedResource.size,
            zippedResource.mimeType, zipFile.getInputStream(zippedResource.zipEntry));

        if (existingDocument.isPresent()) {
            // With the overwrite flag true, the existing document's content is replaced in place,
            // and its id is returned unchanged.
            cmisService.setContentStream("resourceRepository", new Holder<>(existingDocument.get().id()), true, null,
                contentStream, null);
            return existingDocument.get().id();
        }

        // A new document gets only a name and the base cmis:document type, and it is filed under
        // parentId.
        PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty((PropertyData) new PropertyStringImpl("cmis:name",
            Collections.singletonList(zippedResource.filename)));
        properties.addProperty((PropertyData)
            new PropertyIdImpl("cmis:objectTypeId", Collections.singletonList(BaseTypeId.CMIS_DOCUMENT.value())));
        return cmisService.createDocument("resourceRepository", properties, parentId, contentStream, null, null,
            null, null, null);
    }

    /**
     * Returns the id of the folder at path, creating each missing segment downward from "/".
     * Example: for "/site/css/img" where "/site" is already known, "/site" is reused, then
     * "/site/css" and "/site/css/img" are created in turn. Each folder id reached is then
     * re-queried, and the document found is added to existingDocuments.
     */
    private String createFolderStructure(Collection<Document> existingDocuments, String path) {
        final Optional<Document> existingFolder = getExistingFolder(existingDocuments, path);
        if (existingFolder.isPresent()) {
            return existingFolder.get().id();
        }

        // A leading slash gives an empty first element, and a doubled slash gives empty middle
        // ones. Both are skipped below, while the trailing empty strings are already dropped by
        // split.
        String[] allFolders = path.split("/");
        String parentId = existingDocuments.stream()
            .filter(root -> root.path().equals("/"))
            .findAny()
            .orElseThrow(IllegalStateException::new)
            .id();
        StringBuilder fullPath = new StringBuilder();
        for (String name: allFolders) {
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            fullPath.append("/").append(name);
            // parentId moves down one level on each pass, so every new folder is created inside
            // the one just resolved.
            parentId = createFolder(existingDocuments, name, fullPath.toString(), parentId);
            Optional<Document> parentDocument = contentApiQueryService.query(
                QueryRequest.noDefaults().ids(Collections.singletonList(parentId)).repository("resourceRepository"))
                .stream()
                .findAny();
            parentDocument.ifPresent(existingDocuments::add);
        }
        return parentId;
    }

    /**
     * A folder is created only if no known document has the same path, ignoring case and edge
     * slashes. Otherwise the existing id is returned. No object type is sent, only cmis:name.
     */
    private String createFolder(Collection<Document> existingDocuments, String name, String path, String parentId) {
        final Optional<Document> existingFolder = getExistingFolder(existingDocuments, path);
        if (existingFolder.isPresent()) {
            return existingFolder.get().id();
        }
        LOGGER.debug("Create folder path={}, name={}", path, name);
        PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty((PropertyData) new PropertyStringImpl("cmis:name", Collections.singletonList(name)));
        return cmisService.createFolder("resourceRepository", properties, parentId, null, null, null, null);
    }

    private Optional<Document> getExistingFolder(Collection<Document> existingDocuments, String path) {
        return existingDocuments.stream()
            .filter(d -> StringUtils.removeEnd(StringUtils.removeStart(d.path(), "/"), "/")
                .equalsIgnoreCase(StringUtils.removeEnd(StringUtils.removeStart(path, "/"), "/")))
            .findAny();
    }

    private Set<String> collectPaths(ZipFile zipFile, String rootPath) {
        Set<String> entries = new HashSet<>();
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        while (zipEntries.hasMoreElements()) {
            ZipEntry zipEntry = zipEntries.nextElement();
            if (zipEntry.isDirectory()) {
                // A directory entry "img/" under root "site" becomes "/site/img". removeEnd only
                // matters when a trailing slash remains.
                entries.add(StringUtils.removeEnd(new ZippedResource(zipEntry, rootPath).path, "/"));
            } else {
                entries.add(new ZippedResource(zipEntry, rootPath).path);
                // A file's parent is added as well, for example "/site/css/" trimmed to
                // "/site/css", so folders with no directory entry of their own are still found by
                // the query.
                entries.add(StringUtils.removeEnd(new ZippedResource(zipEntry, rootPath).parentPath, "/"));
            }

            String converted = org.springframework.util.StringUtils.cleanPath(zipEntry.getName());
            // Every entry is checked before any folder or document is written, because
            // collectPaths runs before the import loop. A name still starting with ".." after
            // cleaning aborts the whole import.
            if (converted.startsWith("..")) {
                throw new ContentServicesImportException("Cleaned path still has tree traversal");
            }
        }
        // "/" must be in the query so that createFolderStructure has a starting parent.
        entries.add("/");
        entries.add("/" + rootPath);

        return entries;
    }

    private boolean isSanitized(String value) {
        return ALLOWED_ROOT_PATH_PATTERN.matcher(value).matches();
    }

    private String removeTrailing(String path) {
        // Only a single trailing slash or backslash is removed.
        if (StringUtils.endsWith(path, "/") || StringUtils.endsWith(path, "\\")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Derives repository paths from a zip entry name. For root "site" and entry "css/main.css", it
     * gives filename "main.css", parentPath "/site/css" and path "/site/css/main.css". For a
     * top-level "a.txt", parentPath is "/site/" and path is "/site/a.txt".
     */
    private static final class ZippedResource {
        private final String parentPath;
        private final String filename;
        private final String path;
        private final ZipEntry zipEntry;
        private final BigInteger size;
        private final String mimeType;

        private ZippedResource(ZipEntry zipEntry, String rootPath) {
            this.zipEntry = zipEntry;
            filename = Paths.get(zipEntry.getName()).getFileName().toString();
            // Backslashes in the parent part become forward slashes, and one leading slash is
            // dropped, so parentPath never gets a doubled slash after the root.
            String parent = Paths.get(zipEntry.getName()).getParent() == null ? "" :
                StringUtils.removeStart(Paths.get(zipEntry.getName()).getParent().toString().replace("\\", "/"), "/");
            parentPath = "/" + rootPath + "/" + parent;
            path = parentPath.endsWith("/") ? parentPath + filename : parentPath + "/" + filename;
            size = BigInteger.valueOf(zipEntry.getSize());
            // The MIME type is looked up from the filename's extension in the default
            // javax.activation file type map.
            mimeType = Optional.of(MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(filename))
                .orElse("application/octet-stream");
        }
    }

}
