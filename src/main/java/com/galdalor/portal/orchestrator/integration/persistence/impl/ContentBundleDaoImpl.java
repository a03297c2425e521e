/*
 * Writes content bundles received as byte arrays into a directory on disk, using the stream-copy
 * helper inherited from FileSystemDaoImpl. saveBundle creates the base directory when needed and
 * refuses any bundle name that resolves outside that directory. saveBundleWithMessageFiltration
 * first rebuilds the zip without the validation messages entry and keeps the messages that entry
 * holds. It then stores the rebuilt archive through saveBundle and returns only the messages.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.content.impl.ValidationMessages;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.integration.persistence.ContentBundleDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXB;

import org.apache.commons.io.IOUtils;

import org.springframework.stereotype.Repository;

/**
 *Default implementation of {@link ContentBundleDao}.
 * 
 */
@Repository("contentBundleDao")
public class ContentBundleDaoImpl extends FileSystemDaoImpl implements ContentBundleDao {
    private static final StrictLogger LOGGER = LoggerFactory.OT
            .logger(ContentBundleDaoImpl.class);

    /**
     * The entry in which content services put the messages of a validated export.
     */
    private static final String VALIDATION_MESSAGES_ENTRY = "messages.xml";

    @Override
    public String saveBundle(byte[] pContentBundle, String pBaseLocation, String pCountentBundleName) throws IOException {

        File directory = new File(pBaseLocation);

        // mkdirs returns false when the directory already exists, so that case is not an error.
        if (directory.mkdirs()) {
            LOGGER.debug("Created directory {}", directory);
        }

        String contentLocation = directory.getAbsolutePath() + File.separator + pCountentBundleName;

        // Canonical paths resolve ".." and links before the comparison. The trailing separator
        // stops a sibling with a shared prefix from passing. For example, with base /data/bundles,
        // the name "../bundles-old/x.zip" resolves to /data/bundles-old/x.zip, which does not
        // start with "/data/bundles/" and is rejected.
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!new File(contentLocation).getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Content bundle name " + pCountentBundleName
                    + " resolves outside of " + directory.getAbsolutePath());
        }

        ByteArrayInputStream inputStream = new ByteArrayInputStream(pContentBundle);
        streamToFileSystem(inputStream, contentLocation);

        // The absolute path is returned, not the canonical path that was checked.
        return contentLocation;
    }

    @Override
    public List<String> saveBundleWithMessageFiltration(byte[] pContentBundle, String pBaseLocation,
            String pContentBundleName) throws IOException {
        List<String> messages = new ArrayList<>();
        ByteArrayOutputStream filteredBundle = new ByteArrayOutputStream();
        try (ZipInputStream zipInput = new ZipInputStream(new ByteArrayInputStream(pContentBundle));
                ZipOutputStream zipOutput = new ZipOutputStream(filteredBundle)) {
            // Only an entry named exactly messages.xml at the archive root is removed; an entry
            // with the same file name in a subfolder is copied like any other. With no such entry,
            // the returned list is empty.
            for (ZipEntry entry = zipInput.getNextEntry(); entry != null; entry = zipInput.getNextEntry()) {
                if (VALIDATION_MESSAGES_ENTRY.equals(entry.getName())) {
                    byte[] messagesXml = IOUtils.toByteArray(zipInput);
                    messages.addAll(JAXB.unmarshal(new ByteArrayInputStream(messagesXml), ValidationMessages.class)
                            .getMessages());
                } else {
                    // Each copied entry is recreated from its name alone, so only the name and
                    // content carry over into the rebuilt archive.
                    zipOutput.putNextEntry(new ZipEntry(entry.getName()));
                    IOUtils.copy(zipInput, zipOutput);
                    zipOutput.closeEntry();
                }
            }
        }
        // This runs after the try block has closed the ZipOutputStream, which writes the archive's
        // closing central directory; reading the bytes before that would give an incomplete zip.
        saveBundle(filteredBundle.toByteArray(), pBaseLocation, pContentBundleName);
        return messages;
    }
}
