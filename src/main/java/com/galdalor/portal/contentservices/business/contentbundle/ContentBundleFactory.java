package com.galdalor.portal.contentservices.business.contentbundle;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.contentservices.importexport.domain.ContentBundle;

import java.io.File;

/**
 * Reads portal content bundle archives.
 */
public interface ContentBundleFactory {

    /**
     * Create {@link ContentBundle} from the given bundle file.
     * @param  contentBundleFile bundle file to be imported
     * @return the contentBundle
     */
    ContentBundle createBundle(File contentBundleFile);

    /**
     * Get a {@link CmisRepositoriesType} representation from the given
     * archive located at archivePath.
     * @param  archivePath the path to the archive.
     * @return the cmis repositories
     */
    CmisRepositoriesType getRepository(File archivePath);
}
