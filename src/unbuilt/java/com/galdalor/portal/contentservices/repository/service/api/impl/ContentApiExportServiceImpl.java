/*
 * Builds a zip bundle from repository documents. export keeps only the requested repositories that
 * RepositoryFactory reports as public, then delegates to exportUnrestricted. exportUnrestricted
 * fills in a default path, walks each folder tree through the query service and streams each
 * document's content into its own zip entry. Every walk shares one set of entry names, so the same
 * name is never written twice. The bundle stream is flushed and closed at the end, so the caller
 * receives a finished archive and cannot append further entries.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesImportException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.ContentStreamService;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiExportService;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiQueryService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ContentApiExportServiceImpl implements ContentApiExportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContentApiExportServiceImpl.class);

    private final ContentStreamService contentService;
    private final ContentApiQueryService queryService;
    /**
     * Consulted only by export, to decide which repositories count as public.
     */
    private final RepositoryFactory repositoryFactory;

    @Autowired
    public ContentApiExportServiceImpl(
        ContentStreamService contentService,
        ContentApiQueryService queryService,
        RepositoryFactory repositoryFactory) {
        this.contentService = contentService;
        this.queryService = queryService;
        this.repositoryFactory = repositoryFactory;
    }

    @Override
    @Transactional(readOnly = true)
    public void export(QueryRequest exportRequest, ZipOutputStream bundleZip) throws IOException {
        // This call throws when the request names no repository. If it names {a, b} and only a is
        // public, the export continues with {a}. If none is public, the filtered set is empty and
        // the second check in exportUnrestricted throws.
        Set<String> repositories = getRepositories(exportRequest);
        Set<String> repositoriesToExport = repositories.stream()
            .filter(repositoryFactory::checkIsPublicRepository)
            .collect(Collectors.toSet());
        // The request's repositories are replaced by the public subset, so exportUnrestricted
        // reads only those.
        exportRequest.clearRepositoriesFromRequest().repositories(repositoriesToExport);
        exportUnrestricted(exportRequest, bundleZip);
    }

    @Override
    @Transactional(readOnly = true)
    public void exportUnrestricted(QueryRequest exportRequest, ZipOutputStream bundleZip) throws IOException {
        Set<String> repositories = getRepositories(exportRequest);
        Set<String> paths = getPaths(exportRequest);
        assembleBundle(bundleZip, repositories, paths);
    }

    private Set<String> getRepositories(QueryRequest exportRequest) {
        // An empty repository set is rejected with an exception rather than producing an empty
        // bundle.
        if (exportRequest.repositories().isEmpty()) {
            throw new ContentServicesImportException("Repository is required for exporting.");
        }
        return exportRequest.repositories();
    }

    private Set<String> getPaths(QueryRequest exportRequest) {
        Set<String> paths = exportRequest.paths();
        // With no paths the whole tree is exported from the root "/". The root is added to the set
        // the request returned.
        if (paths.isEmpty()) {
            paths.add("/");
        }
        return paths;
    }

    /**
     * Every path is walked in every repository. With one repository and one path, entry names are
     * relative to that path; otherwise an entry is named by its repository and full path, so
     * documents at the same relative path stay apart, and a document that two overlapping paths
     * reach is written once.
     */
    private void assembleBundle(ZipOutputStream bundleZip, Set<String> repositories, Set<String> paths) throws IOException {
        // Chooses the entry naming scheme. For example, repositories {r} with paths {"/site"} give
        // relative names, while {r} with {"/a", "/b"} give repository-prefixed names.
        boolean single = repositories.size() == 1 && paths.size() == 1;
        Set<String> names = new HashSet<>();
        for (String repository : repositories) {
            for (String path : paths) {
                // The path is passed as a base only in the single case; null makes addToZip prefix
                // names with the repository id. The one names set spans every repository and path.
                Consumer<Document> putDocument = document -> addToZip(bundleZip, document, single ? path : null, names);
                traverse(repository, path, putDocument);
            }
        }
        // Closing here writes the zip's central directory, which completes the archive.
        bundleZip.flush();
        bundleZip.close();
    }

    // Walks the folder tree below the path, applying the operation to every non-folder child.
    private void traverse(String repository, String path, Consumer<Document> operation) {
        QueryRequest export = QueryRequest.noDefaults()
            .repository(repository)
            .paths(path)
            .loadChildren(true);

        // The query is expected to return the documents at the path with their children loaded; a
        // document without children adds nothing.
        Collection<Document> docs = queryService.queryUnrestricted(export);

        for (Document document : docs) {
            if (!document.hasChildren()) {
                continue;
            }

            for (Document child : document.children()) {
                if (isFolder(child)) {
                    // The recursion uses the child's own repository id and path rather than the
                    // outer arguments.
                    traverse(child.repositoryId(), child.path(), operation);
                } else {
                    operation.accept(child);
                }
            }
        }
    }

    private boolean isFolder(Document document) {
        // A case-insensitive match against the CMIS folder base type id.
        return BaseTypeId.CMIS_FOLDER.value().equalsIgnoreCase(document.type());
    }

    private void addToZip(ZipOutputStream bundleZip, Document document, String basePath, Set<String> names) {
        try {
            // Entry names are relative to the export base path, for example base "/site" and
            // document "/site/img/a.png" give "img/a.png"; without a base path, "repo/site/img/a.png".
            String name = basePath != null ? Paths.get(basePath).relativize(Paths.get(document.path())).toString()
                : document.repositoryId() + document.path();
            // When a name was already written, the later document is skipped, so the first
            // document reached wins.
            if (!names.add(name)) {
                return;
            }
            bundleZip.putNextEntry(new ZipEntry(name));

            // When the content stream has no underlying stream, the entry is still closed and
            // stays empty.
            ContentStream contentStream = contentService.getContentStreamUnrestricted(document.repositoryId(), document.id());
            if (contentStream != null) {
                try (InputStream stream = contentStream.getStream()) {
                    if (stream != null) IOUtils.copy(stream, bundleZip);
                }
                bundleZip.closeEntry();
            }
        } catch (IOException e) {
            LOGGER.error("Could not create export package");
            throw new ContentServicesImportException("Failed to create export file:  ", e);
        }

    }

}
