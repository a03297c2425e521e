/*
 * Builds a ZIP bundle of selected content items from one repository. export resolves the
 * repository's RepositoryService, logging REPOSITORY_DOES_NOT_EXIST_DURING_EXPORT on failure. It
 * creates a new ZipContentBundleBuilder, adds each referenced object, and returns the builder's
 * bundle bytes. The instance keeps only the marshaller, item factory, repository factory and
 * export location given at construction, so it carries no state from one export to the next.
 */
package com.galdalor.portal.contentservices.business.exporter.impl;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.contentservices.business.contentbundle.impl.ZipContentBundleBuilder;
import com.galdalor.portal.contentservices.business.contentbundle.impl.ZipContentItemFactory;
import com.galdalor.portal.contentservices.business.exception.ExportException;
import com.galdalor.portal.contentservices.business.exporter.Exporter;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

import java.io.IOException;
import java.sql.SQLException;

import org.springframework.oxm.jaxb.Jaxb2Marshaller;

public class PublicationExporter implements Exporter {

    private final Jaxb2Marshaller jaxb2Marshaller;
    private final ZipContentItemFactory zipContentItemFactory;
    private final RepositoryFactory repositoryFactory;
    private final String exportLocation;

    public PublicationExporter(
            final Jaxb2Marshaller jaxb2Marshaller,
            final ZipContentItemFactory zipContentItemFactory,
            final RepositoryFactory repositoryFactory,
            final String exportLocation) {

        this.jaxb2Marshaller = jaxb2Marshaller;
        this.zipContentItemFactory = zipContentItemFactory;
        this.repositoryFactory = repositoryFactory;
        this.exportLocation = exportLocation;
    }

    /**
     * Export the provided content items from repository to zip file
     */
    @Override
    public byte[] export(final String repositoryId, final ContentRefs refs, final String[] metadata)
            throws ExportException, IOException, SQLException {

        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId,
                LogEvents.ERROR.REPOSITORY_DOES_NOT_EXIST_DURING_EXPORT);
        final ZipContentBundleBuilder zipContentBundleBuilder =
                new ZipContentBundleBuilder(repositoryService, jaxb2Marshaller, exportLocation, zipContentItemFactory);

        // Objects are added in the order getAllRefs returns them, with no de-duplication here. The
        // same metadata array, possibly null, is passed for every item, always with the flag
        // false.
        for (ContentRefsImpl.ContentRef ch : refs.getAllRefs()) {
            zipContentBundleBuilder.addContentDataFor(ch.getObjectId(), metadata, false);
        }

        return zipContentBundleBuilder.createBundle();
    }

}
