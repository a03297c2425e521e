/*
 * Builds zip archives in memory from resources resolved through the subclass's resolve method,
 * walking directories on disk recursively. zipDirectory keeps each entry under its full relative
 * path, writes parent entries first and appends shared resources. zipFlatDirectory names entries
 * relative to the walked directory, so the content sits at the zip root, and appends extra files
 * by bare name. Both work only for resources whose getFile succeeds; a resource not backed by a
 * file makes the walk fail with IOException.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public abstract class AbstractResourceReader implements ResourceReader {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractResourceReader.class);

    /**
     * Zip entire directory structure, including its parent entries and the given shared resources.
     */
    protected byte[] zipDirectory(String relativePath, String... sharedResourcePaths) throws IOException {
        LOGGER.debug("zipDirectory({},{})", relativePath, sharedResourcePaths);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(out);
        // Parent entries are written before the walk, so the folders enclosing relativePath
        // precede its own entries.
        ZipUtil.createParents(zipOut, relativePath);
        zip(zipOut, relativePath, sharedResourcePaths);
        // Closing finishes the archive by writing its central directory; reading the bytes before
        // this would give an incomplete zip.
        zipOut.close();

        return out.toByteArray();
    }

    /**
     * Zip entire directory structure so it'll be readable from the root of the zip.
     * This list of additional files is already known by the caller, because they were created before calling this method.
     * So it's safe to just add them all.
     */
    protected byte[] zipFlatDirectory(String relativePath, File... additionalFiles) throws IOException {
        LOGGER.debug("zipFlatDirectory({},{})", relativePath, additionalFiles);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(out);
        zipFlat(zipOut, relativePath, additionalFiles);
        zipOut.close();

        return out.toByteArray();
    }

    /**
     * Zip entire directory structure (whether or not it's an artifact itself).
     */
    private void zipFlat(ZipOutputStream zipOut, String relativePath, File... additionalFiles) throws IOException {
        zipFlat(zipOut, relativePath, "", additionalFiles);
    }

    private void zipFlat(ZipOutputStream zipOut, String relativePath, String entryPath, File... additionalFiles) throws IOException {
        File source = resolve(new CanonicalPath(relativePath)).getFile();

        if (source.isDirectory()) {
            LOGGER.debug("Adding entry for {}", relativePath + "/");
            // Entry names are relative to the top-level directory, so the walk is readable from
            // the root of the zip.
            zipOut.putNextEntry(new ZipEntry(entryPath + "/"));
            zipOut.closeEntry();
            File[] children = source.listFiles();
            // listFiles returns null when the directory cannot be listed; such a directory then
            // contributes only its own entry.
            if(children != null) {
                for (File child : children) {
                    // Children are visited without additional files, so those are added once, by
                    // the top-level call. Example: walking "site" with child "css/a.css" gives the
                    // entries "css/" and "css/a.css", not "site/css/a.css".
                    zipFlat(zipOut, relativePath + "/" + child.getName(),
                            entryPath.isEmpty() ? child.getName() : entryPath + "/" + child.getName());
                }
            }
        } else {
            LOGGER.debug("Adding entry for {}", relativePath);
            zipOut.putNextEntry(new ZipEntry(entryPath.isEmpty() ? source.getName() : entryPath));
            FileUtils.copyFile(source, zipOut);
            zipOut.closeEntry();
        }

        for (File file : additionalFiles) {
            LOGGER.debug("Adding entry for additional file {}", file);
            // Additional files land at the zip root under their bare name. ZipOutputStream throws
            // ZipException on a second entry with the same name, so such a name must not clash
            // with a walked root file.
            zipOut.putNextEntry(new ZipEntry(file.getName()));
            FileUtils.copyFile(file, zipOut);
            zipOut.closeEntry();
        }
    }

    private void zip(ZipOutputStream zipOut, String relativePath, String... sharedResourcePaths) throws IOException {
        File source = resolve(new CanonicalPath(relativePath)).getFile();

        if (source.isDirectory()) {
            LOGGER.debug("Adding entry for {}", relativePath + "/");
            zipOut.putNextEntry(new ZipEntry(relativePath + "/"));
            zipOut.closeEntry();
            File[] children = source.listFiles();
            if(children != null) {
                for (File child : children) {
                    // Recursion passes no shared paths, so shared resources are appended once,
                    // after the whole tree.
                    zip(zipOut, relativePath + "/" + child.getName());
                }
            }
        } else {
            LOGGER.debug("Adding entry for {}", relativePath);
            zipOut.putNextEntry(new ZipEntry(relativePath));
            FileUtils.copyFile(source, zipOut);
            zipOut.closeEntry();
        }

        for (String resourcePath : sharedResourcePaths) {
            LOGGER.debug("Adding entry for shared resource {}", resourcePath);
            // The path with its context root stripped is used both to resolve the file and as the
            // entry name, so shared files appear at their repository-relative location in the zip.
            String filePath = FoundationUrlUtils.stripContextRoot(resourcePath);
            File sharedResource = resolve(new CanonicalPath(filePath)).getFile();
            zipOut.putNextEntry(new ZipEntry(filePath));
            FileUtils.copyFile(sharedResource, zipOut);
            zipOut.closeEntry();
        }
    }
}
