/*
 * Spring service that turns repository content into ZIP bundles, with every public method in a
 * read-only transaction. Content-item exports build a fresh PublicationExporter per call from the
 * injected marshaller, item factory, repository factory and export location. Whole-repository and
 * model exports resolve the repository's RepositoryService themselves and fill a new
 * ZipContentBundleBuilder. A whole-repository export adds every object and then the repository
 * definition. A model export adds only the definition. Each call then asks the builder for the
 * finished bundle bytes, so no builder state is shared between calls.
 */
package com.galdalor.portal.contentservices.business.exporter.impl;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.contentservices.business.contentbundle.impl.ZipContentBundleBuilder;
import com.galdalor.portal.contentservices.business.contentbundle.impl.ZipContentItemFactory;
import com.galdalor.portal.contentservices.business.exporter.ExportService;
import com.galdalor.portal.contentservices.business.exporter.Exporter;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.business.util.FileLocationHelper;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Export service implementation; content item exports are delegated to a {@link PublicationExporter}.
 */
@Service
public class ExportServiceImpl implements ExportService {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ExportServiceImpl.class);

    private final Jaxb2Marshaller jaxb2Marshaller;
    private final ZipContentItemFactory zipContentItemFactory;
    private final RepositoryFactory repositoryFactory;
    /**
     * Resolved once in the constructor and final, so later changes to the configuration property
     * are not seen by this instance; every builder and exporter receives this same location.
     */
    private final String exportLocation;

    @Autowired
    public ExportServiceImpl(
            final Jaxb2Marshaller jaxb2Marshaller,
            final ZipContentItemFactory zipContentItemFactory,
            final RepositoryFactory repositoryFactory,
            final BackbaseConfiguration backbaseConfiguration)
            throws BackbaseConfigurationException {

        this.jaxb2Marshaller = jaxb2Marshaller;
        this.zipContentItemFactory = zipContentItemFactory;
        this.repositoryFactory = repositoryFactory;

        // The raw "contentservices.exportlocation" property is handed to FileLocationHelper along
        // with the EXPORTLOCATION_UNDEFINED warning event; the constructor itself does no checking
        // of the value.
        this.exportLocation = FileLocationHelper.getFileLocation(
                (String) backbaseConfiguration.getProperty("contentservices.exportlocation"),
                LogEvents.WARN.EXPORTLOCATION_UNDEFINED);
        LOGGER.debug("Initialized");
    }

    @Override
    @Transactional(readOnly = true)
    public byte[] exportContentItems(
            final String repositoryId,
            final ContentRefs refs,
            final String[] metadata)
            throws IOException, SQLException {

        // The argument array is built before the logger checks the level, so refs must be non-null
        // even with debug off: getAllRefs() is called here before any export work starts.
        LOGGER.debug("exportContentItems({},{},{},{})",
                new Object[]{repositoryId, join(refs.getAllRefs().toArray()), join(metadata)});

        // A new exporter per call keeps each export's builder separate; the exporter holds only
        // the collaborators passed in.
        Exporter exporter =
                new PublicationExporter(jaxb2Marshaller, zipContentItemFactory, repositoryFactory, exportLocation);
        return exporter.export(repositoryId, refs, metadata);
    }

    @Override
    @Transactional(readOnly = true)
    public byte[] exportRepository(final String repositoryId) throws IOException, SQLException {
        // The single-argument form never validates the bundle.
        return exportRepository(repositoryId, false);
    }

    /**
     * Export a single repository, which is specified by its id.
     *
     * @param repositoryId
     *            - Id of repository, which is to be exported
     * @param validateBundle
     *            - specifies whether the zip needs to be validated
     * @return A byte array representing the exported content as ZIP.
     */
    @Override
    @Transactional(readOnly = true)
    public byte[] exportRepository(final String repositoryId, final boolean validateBundle)
            throws IOException, SQLException {
        LOGGER.debug("exportRepository({})", repositoryId);

        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId,
                LogEvents.ERROR.REPOSITORY_DOES_NOT_EXIST_DURING_REPOSITORY_EXPORT);
        // A fresh builder per export, bound to the resolved repository service, so content from
        // concurrent exports cannot mix.
        final ZipContentBundleBuilder zipContentBundleBuilder =
                new ZipContentBundleBuilder(repositoryService, jaxb2Marshaller, exportLocation, zipContentItemFactory);

        final List<RepositoryObject> repositoryContent = repositoryService.getRepositoryContent(repositoryId);

        // Every object returned for the repository is added with null metadata and the flag set to
        // true, whereas content-item exports pass the caller's metadata and false.
        for (RepositoryObject repositoryObject : repositoryContent) {
            zipContentBundleBuilder.addContentDataFor(repositoryObject.getId(), null, true);
        }

        // For the "contentRepository" id the definition is never looked up. For any other id a
        // null definition leaves the builder's definition unset rather than failing.
        if (!"contentRepository".equals(repositoryId)) {

            final RepositoryDefinition repositoryDefinition =
                    repositoryService.getRepositoryDefinition(repositoryId);

            if (repositoryDefinition != null) {
                zipContentBundleBuilder.setRepositoryDefinition(repositoryDefinition);
            }
        }

        // Validation runs after all content and the definition have been added, so it sees the
        // complete bundle before createBundle.
        if (validateBundle) {
            zipContentBundleBuilder.validate();
        }

        return zipContentBundleBuilder.createBundle();
    }

    /**
     * Export the model of a single repository, which is specified by its id.
     *
     * @param repositoryId
     *            - Id of repository, which must be exported
     * @return A byte array representing the exported model content as ZIP.
     */
    @Override
    @Transactional(readOnly = true)
    public byte[] exportRepositoryModel(final String repositoryId) throws IOException {
        // Unlike exportRepository, no content objects are added and the definition is looked up
        // for every id, including "contentRepository". If it is null, the bundle is built from an
        // empty builder.
        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId,
                LogEvents.ERROR.REPOSITORY_DOES_NOT_EXIST_DURING_REPOSITORY_EXPORT);
        final ZipContentBundleBuilder zipContentBundleBuilder =
                new ZipContentBundleBuilder(repositoryService, jaxb2Marshaller, exportLocation, zipContentItemFactory);

        final RepositoryDefinition repositoryDefinition = repositoryService.getRepositoryDefinition(repositoryId);

        if (repositoryDefinition != null) {
            zipContentBundleBuilder.setRepositoryDefinition(repositoryDefinition);
        }

        return zipContentBundleBuilder.createBundle();
    }

    /**
     * Formats arrays for the debug log only: {"a","b"} gives "[a,b]", an empty array gives "[]",
     * and null gives the string "null" instead of failing.
     */
    private static String join(Object[] arr) {
        return (arr == null) ? "null" : "[" + StringUtils.join(arr, ",") + "]";
    }
}
