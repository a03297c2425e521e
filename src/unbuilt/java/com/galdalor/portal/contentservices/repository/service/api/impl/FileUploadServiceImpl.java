/*
 * Stores an uploaded file in a CMIS repository under a target folder, either updating the document
 * already at that path or creating a new one. The checked entry point refuses private repositories
 * and then runs the unrestricted path. That path builds the full document path, asks the CMIS
 * service whether an object exists there, and branches to update or create. Updates replace the
 * existing document's content stream, passing the caller's change token. Creates look up the
 * target folder and send properties built from the request parameters. Both branches return the id
 * of the affected object, and both public methods run inside a transaction.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import com.galdalor.portal.contentservices.content.domain.FileToUpload;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.service.api.FileUploadService;
import com.galdalor.portal.contentservices.repository.service.api.util.ContentApiValidator;
import com.galdalor.portal.contentservices.repository.util.CmisUtils;
import com.galdalor.portal.contentservices.util.RepositoryObjectUtils;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Implementation of {@link FileUploadService}.
 */
@Service
public class FileUploadServiceImpl implements FileUploadService {
    private static final Logger LOG = LoggerFactory.getLogger(FileUploadServiceImpl.class);
    /**
     * Request parameter whose value is passed to CMIS as the change token when an existing
     * document's content is replaced.
     */
    private static final String PARAM_NAME_CHANGE_TOKEN = "changeToken";

    private final CmisService cmisService;
    private final ContentApiValidator contentApiValidator;

    public FileUploadServiceImpl(final CmisService cmisService,
                                 final ContentApiValidator contentApiValidator) {
        this.cmisService = cmisService;
        this.contentApiValidator = contentApiValidator;
    }

    @Override
    @Transactional
    public String createOrUpdateContentItem(final FileToUpload fileToUpload) throws IOException {
        // The repository check runs before any repository access, so a private repository fails
        // without any content being read or written.
        contentApiValidator.assertNotAPrivateRepository(fileToUpload.getRepositoryId());
        return this.createOrUpdateContentItemUnrestricted(fileToUpload);
    }

    @Override
    @Transactional
    public String createOrUpdateContentItemUnrestricted(final FileToUpload fileToUpload) throws IOException {
        LOG.debug("Attempting to upload file [{}] to targetPath [{}], repositoryId [{}]",
                fileToUpload.getFile().getOriginalFilename(),
                fileToUpload.getTargetPath(),
                fileToUpload.getRepositoryId()
        );

        final String contentItemId;
        // Example: name report.pdf with targetPath /docs gives /docs/report.pdf, and whether an
        // object exists there decides between update and create.
        final String documentPath = this.getDocumentPath(fileToUpload.getName(), fileToUpload.getTargetPath());
        if (this.cmisService.checkIfObjectExistsByPath(fileToUpload.getRepositoryId(), documentPath)) {
            contentItemId = this.updateContentItem(fileToUpload);
        } else {
            LOG.debug("Document is not found. Creating a new one.");
            contentItemId = this.createContentItem(fileToUpload);
        }

        LOG.debug("File [{}] uploaded.", fileToUpload.getFile().getOriginalFilename());
        return contentItemId;
    }

    /**
     * Uploads a binary file at the given path.
     * Retrieves the changeToken property for the file on the targetPath.
     * Update the file contentStream.
     *
     * @param fileToUpload Contains the file to be updated and all the information on where it needs to be updated.
     */
    private String updateContentItem(final FileToUpload fileToUpload) throws IOException {
        final String name = fileToUpload.getName();
        final String repositoryId = fileToUpload.getRepositoryId();
        final String documentPath = getDocumentPath(name, fileToUpload.getTargetPath());
        final RepositoryObject repositoryObject = this.getObjectByPath(repositoryId, documentPath);
        final String objectId = repositoryObject.getId();
        // Only document objects get new content. If the path holds another kind of object, such as
        // a folder, nothing is written and its id is still returned.
        if (RepositoryObjectUtils.isObjectDocument(repositoryObject)) {
            // If the request has no change token parameter, the holder below carries null.
            final String changeToken = fileToUpload.getRequestParameters().get(PARAM_NAME_CHANGE_TOKEN);
            final ContentStream contentStream = CmisUtils.createContentStream(fileToUpload.getFile(), name);
            // The id and token are wrapped in Holders because CMIS treats them as in/out values.
            // The overwrite flag is true, so existing content is replaced.
            this.cmisService.setContentStream(
                    repositoryId,
                    new Holder<>(objectId),
                    true,
                    new Holder<>(changeToken),
                    contentStream
            );
        }

        return objectId;
    }

    /**
     * Creates a content item based on the provided file and targetPath.
     *
     * @param fileToUpload Object which contains the file and the targetPath information.
     */
    private String createContentItem(final FileToUpload fileToUpload) throws IOException {
        // The target path must resolve to an existing folder, whose id becomes the parent of the
        // new document.
        final RepositoryObject targetFolder = this.getObjectByPath(
            fileToUpload.getRepositoryId(),
            fileToUpload.getTargetPath()
        );
        final ContentStream contentStream = CmisUtils.createContentStream(fileToUpload.getFile(), fileToUpload.getName());

        // Returns the id the CMIS service reports for the newly created document.
        return this.cmisService.createDocument(
                fileToUpload.getRepositoryId(),
                createProperties(fileToUpload.getName(), fileToUpload.getRequestParameters()),
                targetFolder.getId(),
                contentStream,
                null
        );
    }

    private RepositoryObject getObjectByPath(final String repositoryId, final String path) {
        return this.cmisService.getObjectByPath(repositoryId, path, null, false, null, null);
    }

    private String getDocumentPath(final String name, final String targetPath) {
        // The root is special-cased so that no double slash appears: / with a.txt gives /a.txt,
        // while /docs with a.txt gives /docs/a.txt.
        return "/".equals(targetPath) ? targetPath + name : targetPath + "/" + name;
    }

    /**
     * Generates {@link Properties} with given name
     *
     * @param name name of the document to be created
     *
     * @return {@link Properties} object with base info
     */
    Properties createProperties(final String name, final Map<String, String> params) {
        // Name, title, base type and object type are always set; locale, creator and last modifier
        // are set only when the request supplies them.
        final PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty((PropertyData) new PropertyStringImpl("cmis:name", name));

        String locale = params.get("bb:locale");
        // Missing and empty values are both skipped, so an empty locale never becomes a property;
        // the same applies to creator and modifier below.
        if (!StringUtils.isEmpty(locale)) {
            properties.addProperty((PropertyData) new PropertyStringImpl("bb:locale", locale));
        }
        // The title falls back to the document name when bb:title is not among the parameters.
        properties.addProperty((PropertyData) new PropertyStringImpl("bb:title", params.getOrDefault("bb:title", name)));
        properties.addProperty((PropertyData) new PropertyIdImpl("cmis:baseTypeId", BaseTypeId.CMIS_DOCUMENT.value()));
        // The object type falls back to the plain CMIS document type when the request names none.
        properties.addProperty((PropertyData) new PropertyIdImpl("cmis:objectTypeId", params.getOrDefault("cmis:objectTypeId", BaseTypeId.CMIS_DOCUMENT.value())));

        String createdBy = params.get("cmis:createdBy");
        if (!StringUtils.isEmpty(createdBy)) {
            properties.addProperty((PropertyData) new PropertyStringImpl("cmis:createdBy", createdBy));
        }


        String lastModifiedBy = params.get("cmis:lastModifiedBy");
        if (!StringUtils.isEmpty(lastModifiedBy)) {
            properties.addProperty((PropertyData) new PropertyStringImpl("cmis:lastModifiedBy", lastModifiedBy));
        }
        return properties;
    }

}
