/*
 * Builds an export bundle as a zip archive from repository objects. Each call to addContentDataFor
 * has the factory copy an object's binary content into a temporary folder, named by a random UUID
 * under the export location, and records the resulting item. writeBundle then streams a format
 * marker entry, package.xml with the marshalled item list, an optional repository.xml and one
 * entry per item read back from that folder. Each temporary file is deleted after it is zipped,
 * and the folder is deleted after the loop. Items and the repository definition must be supplied
 * before writeBundle or createBundle, because both XML entries are written from the state held at
 * that moment.
 */
package com.galdalor.portal.contentservices.business.contentbundle;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.contentservices.importexport.domain.ContentItem;
import com.galdalor.portal.contentservices.importexport.domain.ContentItems;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.stream.StreamResult;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * Class responsible for building the content bundle - the zip file.
 */
public class ContentBundleBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentBundleBuilder.class);

    /**
     * The format marker is encoded once, using the platform default charset that getBytes()
     * applies.
     */
    private static final byte[] BUNDLE_FORMAT_BYTES = ContentBundleFormatConstants.BUNDLE_FORMAT.getBytes();

    private final RepositoryService repositoryService;

    private final Jaxb2Marshaller marshaller;

    private final ContentItemFactory contentItemFactory;

    /**
     * Filled by addContentDataFor. It is marshalled whole into package.xml and also iterated to
     * copy each file, so insertion order sets the order of the content entries.
     */
    private final ContentItems itemsToZip = new ContentItems();

    /**
     * The temporary folder that holds item content until it is zipped. It is not created here; the
     * factory's mkdirs creates it on the first added item.
     */
    private final File bundleLocation;

    /**
     * Stays null unless setRepositoryDefinition is called, and while it is null no repository.xml
     * entry is written.
     */
    private RepositoryDefinition repositoryDefinition = null;

    /**
     * Construct new builder for export
     * 
     * @param repositoryService the {@link RepositoryService}
     * @param marshaller the Jaxb Marshaller
     * @param exportLoc the location to export bundle to
     * @param factory the {@linkplain ContentItemFactory}
     */
    public ContentBundleBuilder(final RepositoryService repositoryService, final Jaxb2Marshaller marshaller,
            final String exportLoc, final ContentItemFactory factory) {

        LOGGER.debug("new ZipContentBundleBuilder(exportLoc={})", exportLoc);

        this.repositoryService = repositoryService;
        this.marshaller = marshaller;
        // Appending a slash makes the UUID a subfolder. For example, "/tmp/export" becomes
        // "/tmp/export/", giving "/tmp/export/<uuid>". A null exportLoc throws
        // NullPointerException inside cleanup.
        final String exportLocation = cleanup(exportLoc);
        this.contentItemFactory = factory;
        // A fresh random name keeps builders that share one export location from writing into the
        // same folder.
        final String bundleLocationName = UUID.randomUUID().toString();
        this.bundleLocation = new File(exportLocation + bundleLocationName);
        LOGGER.debug("Start creation of bundle [{}] in [{}]", bundleLocationName,
                this.bundleLocation.getAbsolutePath());
    }

    /**
     * Add the given object to the content item.
     * 
     * @param repositoryObject - object to export
     * @param optionalMeta list
     */
    public void addContentDataFor(final RepositoryObject repositoryObject, final String[] optionalMeta) {

        if (repositoryObject == null) {
            throw new IllegalArgumentException("Unable to add content of null object, repositoryObject is null");
        }

        LOGGER.debug("addContentDataFor({})", repositoryObject.getId());

        // The factory writes the object's content to disk at once, so disk use grows with each
        // call until writeBundle zips and deletes the files.
        final ContentItem contentItem = contentItemFactory
                .createContentItem(repositoryService.getRepositoryId(), bundleLocation.getAbsolutePath(),
                        repositoryObject, optionalMeta);
        itemsToZip.add(contentItem);
    }

    /**
     * Set the definition of repository, to which the bundle data is exported from
     * 
     * @param repositoryDefinition the repository definition
     */
    public void setRepositoryDefinition(final RepositoryDefinition repositoryDefinition) {
        this.repositoryDefinition = repositoryDefinition;
    }

    /**
     * Creates the bundle
     * 
     * @return the bundle
     */
    public byte[] createBundle() {
        LOGGER.debug("createBundle()");

        // The whole archive is collected in memory before it is returned as one array.
        final ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        writeBundle(bundle);

        return bundle.toByteArray();
    }

    /**
     * Writes out the bundle onto provided {@link OutputStream}
     * 
     * @param outputStream the output stream to write the bundle to
     */
    public void writeBundle(final OutputStream outputStream) {
        LOGGER.debug("Writing zip bundle...");
        // Try-with-resources finishes the zip on close, and closing the ZipOutputStream also
        // closes the caller's stream.
        try (final ZipOutputStream bundleZip = new ZipOutputStream(outputStream)) {
            // Entries are written in a fixed order: the format marker, package.xml, repository.xml
            // if present, then the content files.
            writeVersion(bundleZip);
            writePackageInformation(bundleZip);
            writeRepositoryDefinition(bundleZip);
            for (final ContentItem zipContentItem : itemsToZip) {
                addItemContents(bundleZip, zipContentItem);
            }
            // Reached only after every item was zipped. An IOException jumps past this call, so
            // the folder is not removed in that case.
            cleanupFolder();
        } catch (final IOException exception) {
            // I/O failures are rethrown unchecked, so callers receive IllegalStateException rather
            // than IOException.
            throw new IllegalStateException("Can not write bundle to output stream: ", exception);
        }
    }

    private void cleanupFolder() {
        try {
            // deleteDirectory also removes any files still inside. A failure is only logged, so an
            // already written bundle is still delivered.
            FileUtils.deleteDirectory(bundleLocation);
            LOGGER.debug("Removed folder {} during export", bundleLocation.getAbsoluteFile());
        } catch (IOException e) {
            LOGGER.warn("Can not remove file during export {}. Remove file manually", bundleLocation.getAbsoluteFile(),
                    e);
        }
    }

    /**
     * Copies the six descriptive fields of the definition into the JAXB type that repository.xml
     * is marshalled from.
     */
    private CmisRepositoryType createCmisRepositoryType(final RepositoryDefinition repoDefinition) {
        final CmisRepositoryType cmisRepositoryType = new CmisRepositoryType();
        cmisRepositoryType.setDescription(repoDefinition.getDescription());
        cmisRepositoryType.setName(repoDefinition.getName());
        cmisRepositoryType.setProductName(repoDefinition.getProductName());
        cmisRepositoryType.setProductVersion(repoDefinition.getProductVersion());
        cmisRepositoryType.setRepositoryId(repoDefinition.getRepositoryId());
        cmisRepositoryType.setVendorName(repoDefinition.getVendorName());
        return cmisRepositoryType;
    }

    private void writeVersion(ZipOutputStream bundleZip) throws IOException {
        final ZipEntry bundleVersion = new ZipEntry(ContentBundleFormatConstants.FORMAT_FILE_NAME);
        bundleZip.putNextEntry(bundleVersion);
        bundleZip.write(BUNDLE_FORMAT_BYTES);
        bundleZip.closeEntry();
    }

    private void writeRepositoryDefinition(ZipOutputStream bundleZip) throws IOException {
        if (repositoryDefinition == null) {// means no information to write
            return;
        }

        final CmisRepositoryType cmisRepositoryType = createCmisRepositoryType(repositoryDefinition);

        final CmisRepositoriesType types = new CmisRepositoriesType();
        types.addRepository(cmisRepositoryType);

        final ZipEntry repositoryEntry = new ZipEntry("repository.xml");
        bundleZip.putNextEntry(repositoryEntry);
        // The XML is written straight into the open entry, and closeEntry ends that entry before
        // the next putNextEntry.
        marshaller.marshal(types, new StreamResult(bundleZip));
        bundleZip.closeEntry();
    }

    private void writePackageInformation(ZipOutputStream bundleZip) throws IOException {
        final ZipEntry packageEntry = new ZipEntry("package.xml");
        bundleZip.putNextEntry(packageEntry);
        // package.xml carries each item's bundle path, properties and relationships, which is how
        // the later content entries can be matched to their metadata.
        marshaller.marshal(itemsToZip, new StreamResult(bundleZip));
        bundleZip.closeEntry();
    }

    /**
     * 
     * For each document:
     * <ul>
     * <li>Write the document contents</li>
     * </ul>
     */
    private void addItemContents(final ZipOutputStream bundleZip, final ContentItem zipContentItem) throws IOException {

        LOGGER.debug("addItemContents(bundle,{})", zipContentItem.getContentpath());

        // The bundle path, such as "content/<segment>", serves twice: it is the zip entry name,
        // and resolved against bundleLocation it is the temporary file holding the bytes.
        final String pathInBundle = zipContentItem.getBundlepath();
        final ZipEntry zipEntry = new ZipEntry(pathInBundle);
        final File diskFile = new File(bundleLocation, zipContentItem.getBundlepath());
        bundleZip.putNextEntry(zipEntry);
        try (final FileInputStream fileInputStream = new FileInputStream(diskFile)) {
            // Copy the binary content into the ZIP stream
            IOUtils.copy(fileInputStream, bundleZip);
            // The entry is closed while the file is still open, and flush pushes the compressed
            // data on to the output.
            bundleZip.closeEntry();
            bundleZip.flush();
        }
        // Each temporary file is removed right after it is copied, which keeps disk use down
        // during the loop.
        cleanupFile(diskFile);
    }

    private void cleanupFile(File diskfile) {
        try {
            // forceDelete throws if the file is missing or cannot be deleted. That is only logged,
            // and zipping continues.
            FileUtils.forceDelete(diskfile);
            LOGGER.debug("Removed file {} during export", diskfile.getAbsoluteFile());
        } catch (IOException e) {
            LOGGER.warn("Can not remove file during export {}. Remove file manually", diskfile.getAbsoluteFile(), e);
        }
    }

    /**
     * Ensures the given path ends with a slash.
     * 
     * @param path the path to clean up
     * @return the path ending with a slash
     */
    private String cleanup(final String path) {
        // For example, "/data/export" becomes "/data/export/", while "/data/export/" is returned
        // unchanged.
        if (path.endsWith("/")) {
            return path;
        } else {
            return path + '/';
        }
    }

}
