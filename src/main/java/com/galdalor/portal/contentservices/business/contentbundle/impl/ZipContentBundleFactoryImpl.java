package com.galdalor.portal.contentservices.business.contentbundle.impl;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.contentbundle.ContentBundleFactory;
import com.galdalor.portal.contentservices.business.exception.ImportException;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.importexport.domain.ContentBundle;
import com.galdalor.portal.contentservices.importexport.domain.impl.ZipContentBundle;
import com.galdalor.portal.contentservices.importexport.domain.impl.ZipContentItem;
import com.galdalor.portal.contentservices.importexport.domain.impl.ZipContentItems;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Component;

/**
 * Zip implementation of ContentBundleFactory
 */
@Component
public class ZipContentBundleFactoryImpl implements ContentBundleFactory {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ZipContentBundleFactoryImpl.class);

    private final Jaxb2Marshaller marshaller;

    @Autowired
    public ZipContentBundleFactoryImpl(@Qualifier("jaxb2Marshaller") Jaxb2Marshaller marshaller) {
        this.marshaller = marshaller;
    }


    /**
     * Creates a ContentBundle object from the package.xml and the format file located in bundleDirectory
     * @param bundleDirectory the folder, will be added to the extractLocation property of every zipContentItem in the bundle
     * @return a content bundle list object
     */
    @Override
    public ContentBundle createBundle(File bundleDirectory) {
        String extractLocation = bundleDirectory.getAbsolutePath();
        LOGGER.debug("createBundle({})", extractLocation);
        File packageXml = new File(bundleDirectory, "package.xml");
        // A missing package.xml stops the import, but a missing format.txt only gives a null
        // format.
        if (!packageXml.exists()) {
            LOGGER.error(LogEvents.ERROR.FAILED_TO_READ_XML_DURING_BUNDLE_CREATION, bundleDirectory.getAbsolutePath());
            throw new ImportException("Failed to read package.xml");
        }

        String format = extractFormat(bundleDirectory);

        try (FileInputStream packageXmlInputStream = new FileInputStream(packageXml)) {
            // This stream is closed when the block ends; callers receive an ImportException for any
            // IOException.
            List<ZipContentItem> contentItems = parsePackageXml(packageXmlInputStream, bundleDirectory.getAbsolutePath());
            return new ZipContentBundle(contentItems, format);
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.PARSING_XML_FAILED_DURING_BUNDLE_CREATION, bundleDirectory.getAbsolutePath());
            throw new ImportException("Error parsing package.xml", e);
        }
    }


    /**
     * Gets the 'repositories' object
     * @param bundleDirectory the folder of the unpacked bundle
     * @return repositories read from repository.xml
     */
    @Override
    public CmisRepositoriesType getRepository(File bundleDirectory) {
        File repositoryXml = new File(bundleDirectory, "repository.xml");
        if (repositoryXml.exists()) {
            // The cast assumes the root element of repository.xml maps to CmisRepositoriesType;
            // any other root fails with a ClassCastException.
            return (CmisRepositoriesType) marshaller.unmarshal(new StreamSource(repositoryXml));
        }

        // Unlike format.txt, a missing repository.xml is an error.
        LOGGER.error(LogEvents.ERROR.FAILED_TO_READ_REPOSITORY_XML, bundleDirectory.getAbsolutePath());
        throw new ImportException("Failed to read repository.xml");
    }

    /**
     * Creates a list of ContentItem objects from the package.xml in this bundle
     */
    private List<ZipContentItem> parsePackageXml(InputStream inputStream, String baseLocation) throws IOException {

        ZipContentItems contentItems = (ZipContentItems) marshaller.unmarshal(new StreamSource(inputStream));
        for (ZipContentItem zipContentItem : contentItems) {
            // Each item gets the absolute bundle folder plus a trailing separator, so that item
            // paths can be appended directly.
            zipContentItem.setExtractLocation(baseLocation + File.separator);
        }

        return contentItems;
    }


    /**
     * Extracts the bundle format given in the bundle root folder contained in format.txt.
     * If file is not found or cannot be read, a warning is logged and this method returns null.
     */
    private String extractFormat(File bundleDirectory) {
        File formatFile = new File(bundleDirectory, "format.txt");
        String format = null;
        if (formatFile.exists()) {
            try {
                // The file is read with the default charset, and the text is kept exactly as
                // stored, including any trailing newline.
                format = FileUtils.readFileToString(formatFile);
            } catch (IOException e) {
                LOGGER.warn(LogEvents.WARN.COULD_NOT_READ_BUNDLE_FORMAT_FILE);
            }
        } else
            LOGGER.warn(LogEvents.WARN.BUNDLE_FORMAT_FILE_NOT_FOUND);

        return format;
    }

}
