package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.commons.utils.PathUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class ZipUtil {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ZipUtil.class);

    private ZipUtil() {

    }

    /**
     * Expands a Zip File to the directory specified.
     *
     * @throws IOException
     */
    public static void expandZipFile(ZipFile zipFile, File unpackRoot) throws IOException {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            processZipEntry(zipFile, entry, unpackRoot);
        }
    }

    /**
     * Expands a Zip File to the directory specified.
     *
     * @throws IOException
     */
    public static void expandZipFile(ZipInputStream zipStream, File unpackRoot) throws IOException {
        ZipEntry entry = null;
        while ((entry = zipStream.getNextEntry()) != null) {
            processZipEntry(zipStream, entry, unpackRoot);
        }
    }

    /**
     * Creates de parent entries for zipped files.
     *
     * @throws IOException
     */
    public static void createParents(ZipOutputStream zipOut, String relativePath) throws IOException {
        // Every component except the last is treated as a directory. For example, "a/b/c.txt" adds
        // "a/" and "a/b/"; a path with no slash adds nothing.
        String[] directoryHierarchy = relativePath.split("/");
        StringBuilder currentDir = new StringBuilder(100);
        for (int i = 0; i < directoryHierarchy.length - 1; i++) {
            String hierarchyComponent = directoryHierarchy[i];
            currentDir.append(hierarchyComponent).append('/');
            String currentDirString = currentDir.toString();
            LOGGER.debug("Adding entry for {}", currentDirString);
            // Entries for the same directory are not tracked here, so calling this for two files
            // under one folder adds that folder twice.
            zipOut.putNextEntry(new ZipEntry(currentDirString));
            zipOut.closeEntry();
        }
    }

    /**
     * Creates a zip containing the content of a directory. The zip doesn't contain the directory itself.
     *
     * @param directory Directory that contains the items to add to the zip.
     * @return byte array corresponding to the zip file.
     * @throws IOException
     */
    public static byte[] zipDirectoryContent(File directory) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(out);
        if (directory.isDirectory()) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    // An empty parent makes each child a top-level entry, which is why the
                    // directory itself does not appear in the zip.
                    zip(zipOut, "", child);
                }
            }
            // Closing writes the zip central directory; the byte array is only a complete archive
            // after this call.
            zipOut.close();
            return out.toByteArray();
        } else {
            throw new IllegalArgumentException("Must be directory");
        }
    }

    /**
     * Zip the content of the file into the zip output stream adding the parent path.
     *
     * @param zipOut zip output stream.
     * @param parent parent path name.
     * @param file file that will be zipped.
     * @throws IOException in case of I/O errors.
     */
    private static void zip(ZipOutputStream zipOut, String parent, File file) throws IOException {
        String name = file.getName();
        // A blank parent means the entry sits at the archive root, so no leading slash is added.
        String path = (StringUtils.isNotBlank(parent) ? parent + "/" : "") + name;
        if (file.isDirectory()) {
            // The trailing slash marks the entry as a directory, and an empty folder is still kept
            // in the archive.
            zipOut.putNextEntry(new ZipEntry(path + "/"));
            zipOut.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    zip(zipOut, path, child);
                }
            }
        } else {
            zipOut.putNextEntry(new ZipEntry(path));
            FileUtils.copyFile(file, zipOut);
            zipOut.closeEntry();
        }
    }

    /**
     * Processes a single Zip Entry expands it.
     *
     * @throws IOException
     */
    private static void processZipEntry(ZipInputStream zipStream, ZipEntry zipEntry, File unpackRoot) throws IOException {
        LOGGER.debug("Unzipping '{}'", zipEntry.getName());
        String path = zipEntry.getName();

        // An empty entry name would resolve to the unpack root itself, so it is skipped rather
        // than created as a file.
        if ("".equals(path)) {
            return;
        }

        File target = new File(unpackRoot, path);
        // The traversal check runs before any directory or file is created, so an entry such as
        // "../x" is rejected before it can touch the file system outside the unpack root.
        PathUtils.checkPathTraversal(target.getPath(), unpackRoot.getAbsolutePath(), "zip stream");
        if (zipEntry.isDirectory()) {
            (new File(unpackRoot, path)).mkdirs();
        } else {
            // ensure the parent directories are created.
            File out = new File(unpackRoot, path);
            // Entries may arrive without their directory entries or in any order, so parents are
            // created for every file entry.
            out.getParentFile().mkdirs();
            OutputStream outStream = new FileOutputStream(out);
            // Copies only the current entry: the zip stream reports end of data at the entry
            // boundary, and the next getNextEntry call moves on.
            IOUtils.copy(zipStream, outStream);
            outStream.close();
        }
    }

    /**
     * Processes a single Zip Entry expands it.
     *
     * @throws IOException
     */
    private static void processZipEntry(ZipFile zipFile, ZipEntry zipEntry, File unpackRoot) throws IOException {
        LOGGER.debug("Unzipping '{}'", zipEntry.getName());
        String path = zipEntry.getName();

        if ("".equals(path)) {
            return;
        }

        File target = new File(unpackRoot, path);
        // The zip file name is passed so a rejected entry can be reported against its archive.
        PathUtils.checkPathTraversal(target.getPath(), unpackRoot.getAbsolutePath(), zipFile.getName());
        if (zipEntry.isDirectory()) {
            (new File(unpackRoot, path)).mkdirs();
        } else {
            // ensure the parent directories are created.
            File out = new File(unpackRoot, path);
            out.getParentFile().mkdirs();
            OutputStream outStream = new FileOutputStream(out);
            // Each entry is read from its own stream, so entries can be expanded independently of
            // enumeration order.
            InputStream entryInputStream = zipFile.getInputStream(zipEntry);
            IOUtils.copy(entryInputStream, outStream);
            outStream.close();
        }
    }
}
