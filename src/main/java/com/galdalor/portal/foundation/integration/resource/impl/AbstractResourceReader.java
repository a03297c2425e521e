package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.logging.LogEvents;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

/**
 * Base reader that builds zips on top of resolve(); subclasses supply how paths resolve to files.
 */
public abstract class AbstractResourceReader implements ResourceReader {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractResourceReader.class);

    /**
     * Zips a directory
     * 
     * @param relativePath the relative path
     * @param sharedResourcePaths
     * @return the zip file bytes
     * @throws IOException if zipping fails
     */
    protected byte[] zipDirectory(String relativePath, final String... sharedResourcePaths) throws IOException {

        LOGGER.debug("zipDirectory({},{})", relativePath, sharedResourcePaths);

        // The whole zip is built in memory, so its size is limited by heap.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(out);
        // Parent directory entries are written before the tree so that the archive keeps the path
        // structure.
        ZipUtil.createParents(zipOut, relativePath);

        zip(zipOut, relativePath, sharedResourcePaths);

        // Closing writes the zip central directory; the bytes are incomplete before this call.
        zipOut.close();

        return out.toByteArray();
    }

    /**
     * Zips a directory ignoring the directory structure, instead zipping the entire contents to the root of the zip resource.
     * 
     * @param relativePath the relative path
     * @param additionalFiles files to be zipped additionally to this resource
     * @return the zip file bytes
     * @throws IOException if zipping fails
     */
    protected byte[] zipFlatDirectory(String relativePath, final File... additionalFiles) throws IOException {

        LOGGER.debug("zipFlatDirectory({},{})", relativePath, additionalFiles);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(out);
        zipFlat(zipOut, relativePath, additionalFiles);

        zipOut.close();

        return out.toByteArray();
    }

    private void zipFlat(ZipOutputStream zipOut, String relativePath, final File... additionalFiles) throws IOException {

        File source = resolve(new CanonicalPath(relativePath)).getFile();

        if (source.isDirectory()) {

            LOGGER.debug("Adding entry for {}", relativePath + "/");

            // A flat zip has no directory entries; each file is written under its own name. The
            // recursive calls pass no extra files, so additionalFiles are written once, at the top
            // level.
            // listFiles returns null on an I/O error, which is then treated as an empty directory.
            final File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    zipFlat(zipOut, relativePath + "/" + child.getName());
                }
            }

        } else {

            LOGGER.debug("Adding entry for {}", relativePath);

            zipOut.putNextEntry(new ZipEntry(source.getName()));
            FileUtils.copyFile(source, zipOut);
            zipOut.closeEntry();

        }

        for (File file : additionalFiles) {
            LOGGER.debug("Adding entry for additional file {}", file);
            zipOut.putNextEntry(new ZipEntry(file.getName()));
            FileUtils.copyFile(file, zipOut);
            zipOut.closeEntry();
        }

    }

    private void zip(ZipOutputStream zipOut, String relativePath, final String... sharedResourcePaths) throws IOException {

        File source = resolve(new CanonicalPath(relativePath)).getFile();

        if (source.isDirectory()) {

            LOGGER.debug("Adding entry for {}", relativePath + "/");

            // A trailing slash marks the entry as a directory in the zip format.
            zipOut.putNextEntry(new ZipEntry(relativePath + "/"));
            zipOut.closeEntry();
            final File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Shared resources are not passed to the recursive calls, so they are added
                    // once, at the top level, after the tree.
                    zip(zipOut, relativePath + "/" + child.getName());
                }
            }
        } else {

            LOGGER.debug("Adding entry for {}", relativePath);

            zipOut.putNextEntry(new ZipEntry(relativePath));
            FileUtils.copyFile(source, zipOut);
            zipOut.closeEntry();

        }
        for (final String resourcePath : sharedResourcePaths) {
            LOGGER.debug("Adding entry for shared resource {}", resourcePath);
            // Shared paths may carry the context root; it is stripped so that both the lookup and
            // the entry name use the relative path.
            final String filePath = FoundationUrlUtils.stripContextRoot(resourcePath);
            final File sharedResource = resolve(new CanonicalPath(filePath)).getFile();
            // A shared path equal to a path already in the tree would add a duplicate entry, which
            // ZipOutputStream rejects with an exception.
            zipOut.putNextEntry(new ZipEntry(filePath));
            FileUtils.copyFile(sharedResource, zipOut);
            zipOut.closeEntry();
        }

    }

    @Override
    public Resource resolveWithStream(CanonicalPath path) {
        final Resource resource = resolve(path);
        try {
            // Reads the whole stream into memory; the source stream is closed afterwards.
            final byte[] bytes;
            try (InputStream in = resource.getInputStream()) {
                bytes = IOUtils.toByteArray(in);
            }
            final ByteArrayResource byteArrayResource = new ByteArrayResource(bytes);
            // An empty resource is reported as null, the same as a missing one, so callers cannot
            // tell the two apart.
            if (byteArrayResource.contentLength() == 0) {
                LOGGER.debug("Resource with path " + path.getPath() + " resolved but stream length was 0");
                return null;
            }
            LOGGER.debug("Resource with path " + path.getPath() + " resolved and stream retrieved successfully");
            // Timestamp and filename are read from the original resource after its content has
            // been read.
            return new InMemoryResource(path, byteArrayResource, resource.lastModified(), resource.getFilename());
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_RESOLVE_RESOURCE, path.getPath());
            // The checked IOException is wrapped in a runtime exception after the log entry is
            // written.
            throw new FoundationRuntimeException("IOException during resolving resource with path " + path.getPath(), e);
        }
    }
}
