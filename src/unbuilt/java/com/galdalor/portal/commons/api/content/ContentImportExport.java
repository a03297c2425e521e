package com.galdalor.portal.commons.api.content;

import org.springframework.core.io.Resource;

/**
 * The content import/export service. To be used to transfer
 * content between an Aurora instance and aurora's CMIS content repository implementation.
 */
public interface ContentImportExport {

    /**
     * Calls the content services content export service to export specified content to a zip archive.
     * @param pContentHost The type of content host.
     * @param pRefs The content references of all content to export to the archive.
     * @param pOptions The set of {@link Options} options.
     * @return the zip archive with specified content. See {@link Bundle} for details.
     */
    byte[] exportContent( ContentHost pContentHost, ContentRefs pRefs, Options pOptions );

    /**
     * Calls the content services content export service to export a repository to a zip archive.
     * @param pContentHost The type of content host.
     * @param repository The repository to use.
     * @return the zip archive with specified content. See {@link Bundle} for details.
     */
    byte[] exportRepository( ContentHost pContentHost, String repository );

    /**
     * Calls the content services import service to import the content from the zip archive.
     * The operation is executed synchronously. This means that the result is returned only
     * when the import has finished. However, when the request fails, an exception is thrown.
     *
     * @param pContentHost the content host
     * @param pContentBundle The archive with content to be imported. See {@link Bundle} for details.
     * @param pOptions The set of {@link Options} options.
     */
    void importContent( ContentHost pContentHost, Resource pContentBundle, Options pOptions );

    /**
     * Calls the content services import shared content service to import shared content from the zip archive.
     * The operation is executed synchronously. This means that the result is returned only
     * when the import has finished. However, when the request fails, an exception is thrown.
     *
     * @param pContentHost the content host
     * @param pContentBundle The archive with content to be imported.
     * @return Path to the shared folder
     */
    String importSharedContent( ContentHost pContentHost, Resource pContentBundle );

    /**
     * Calls the content services import service to import a repository from the zip archive.
     * The operation is executed synchronously. This means that the result is returned only
     * when the import has finished. However, when the request fails, an exception is thrown.
     *
     * @param pContentHost the content host
     * @param pRepositoryBundle The archive with repository to be imported.
     * @param pOptions The set of {@link Options} options.
     */
    void importRepository( ContentHost pContentHost, Resource pRepositoryBundle, Options pOptions );

    /**
     * Calls the content services delete service to delete content from the content repository.
     * @param pContentHost the content host
     * @param pRefs The content references of content to delete.
     */
    void deleteContent( ContentHost pContentHost, ContentRefs pRefs );

    /**
     * Calls the content services clear repository service to clear the content repository.
     * @param pContentHost the content host
     */
    void clearRepository( ContentHost pContentHost );

}
