package com.galdalor.portal.commons.api.content;

import org.springframework.core.io.Resource;

/**
 * Defines service interface for importing and exporting content (content packages).
 *
 */
public interface ContentImportExport {

    /**
     * Exports content.
     *
     * @param host The content host to be used.
     * @param objects The content items to be exported.
     * @param options Options for the export.
     * @return Exported content or empty content package if there's no content.
     */
    public byte[] exportContent(ContentHost host, ContentRefs objects, Options options);

    /**
     * Exports a repository.
     *
     * @param host The content host to be used.
     * @param repository The identifier of the repository to be exported.
     * @param optionalMeta if true, include version, state, worklog and audit meta data
     * @param transactional if true perform in an oak transaction
     * @return Exported content or empty content package if there's no content.
     */
    public byte[] exportRepository(ContentHost host, String repository, boolean optionalMeta, boolean transactional);

    /**
     * Imports content. Note that some of the ContentRefs may not be populated,
     * e.g. parents (direct or indirect) of a selected ContentRef.
     *
     * @param host The content host to be used.
     * @param contentPackage Input content package.
     * @param options Options for the import.
     * @return All the refs of the imported content objects.
     */
    public String importContent(ContentHost host, Resource contentPackage, Options options);

    /**
     * Imports shared content which is destined for the global repository. Note that some of the ContentRefs may not be populated,
     * e.g. parents (direct or indirect) of a selected ContentRef.
     *
     * @param host The content host to be used.
     * @param contentPackage Input content package.
     * @return All the refs of the imported content objects.
     */
    public String importSharedContent(ContentHost host, Resource contentPackage);

    /**
     * Imports content into a repository. Note that some of the ContentRefs may not be populated,
     * e.g. parents (direct or indirect) of a selected ContentRef.
     *
     * @param host The content host to be used.
     * @param contentPackage Input content package.
     * @param options Options for the import.
     * @return All the refs of the imported content objects.
     */
    public String importRepository(ContentHost host, Resource contentPackage, Options options);

    /**
     * Deletes all content objects from a repository, content provided in the request is ignored
     *
     * @param host The content host to be used.
     * @param contentRefs is ignored
     */
    public void deleteContent(ContentHost host, ContentRefs contentRefs);

    /**
     * Completely clean a repository.
     * @param host The content host to be used.
     */
    public void clearRepository(ContentHost host);

    /**
     * Cancel a running import, this is needed to unblock start of new import.
     * @param host The content host to be used.
     */
    public void cancelImport(final ContentHost host);

}
