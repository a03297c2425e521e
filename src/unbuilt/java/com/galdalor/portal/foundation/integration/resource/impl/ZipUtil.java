package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.commons.utils.PathUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.logging.LogEvents;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Deals with creation and expanding of zip files.
 *
 * Creates directories for each folder
 * contained in the zip file and copies all other files.
 */
public class ZipUtil {

    private static final StrictLogger LOGGER =
            LoggerFactory.PS.logger(ZipUtil.class);
    /**
     * This matches a dot followed by a letter at the start of the name or right after a slash, at
     * any depth. For example ".git/config" and "a/.hidden" match, but "./x", "../x" and "a.b" do
     * not.
     */
    private static final Pattern HIDDEN_FILE_PATTERN = Pattern.compile(
            "(^\\.\\p{L})|(/\\.\\p{L})");

    private ZipUtil() {

    }

    /**
     * Unpacks a zip file (incl. sanity checks, i.e. no executables).
     * 
     * <p>
     * Hidden files and directories (names starting with a dot followed by a letter)
     * are skipped.
     * 
     * @param zipFile
     *            the zip file to unpack.
     * @param unpackRoot
     *            the root directory to unpack to.
     * @throws IOException
     *             It happens.
     */
    public static void expandZipFile(final ZipFile zipFile, final File unpackRoot)
            throws IOException {
        // Entries are processed one at a time in the order the zip file lists them. The first
        // entry that throws stops the expansion, leaving the earlier entries already written.
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            processZipEntry(zipFile, entry, unpackRoot);
        }
    }

    /**
     * Unpacks a zip file from a zip input stream.
     * 
     * @param zipStream
     *            the zip stream to unpack.
     * @param unpackRoot
     *            the root directory to unpack to.
     * @throws IOException
     *             It happens.
     */
    public static void expandZipFile(final ZipInputStream zipStream, final File unpackRoot)
            throws IOException {
        ZipEntry entry = null;
        // getNextEntry returns null at the end of the stream. processZipEntry reads the entry's
        // data from the same stream before the next entry is fetched.
        while ((entry = zipStream.getNextEntry()) != null) {
            processZipEntry(zipStream, entry, unpackRoot);
        }
    }

    /**
     * Adds a directory entry for each parent directory of the given relative path.
     * 
     * @param zipOut
     *            the zip stream to add the entries to.
     * @param relativePath
     *            the slash separated path whose parents are added.
     * @throws IOException
     *             It happens.
     */
    public static void createParents(final ZipOutputStream zipOut, final String relativePath) throws IOException {
        // Only the components before the last one are added as entries. For example "a/b/c.txt"
        // adds "a/" and "a/b/". A path with no slash adds nothing.
        String[] directoryHierarchy = relativePath.split("/");
        StringBuilder currentDir = new StringBuilder(100);
        for (int i = 0; i < directoryHierarchy.length - 1; i++) {
            String hierarchyComponent = directoryHierarchy[i];
            currentDir.append(hierarchyComponent).append('/');
            String currentDirString = currentDir.toString();
            LOGGER.debug("Adding entry for {}", currentDirString);
            // Each parent is written as an empty entry ending in "/", which zip readers treat as a
            // directory.
            zipOut.putNextEntry(new ZipEntry(currentDirString));
            zipOut.closeEntry();
        }
    }

    /**
     * Zips a whole directory tree (recursively).
     * 
     * @param directory
     *            the root directory of the content to zip.
     * @return a zipped byte array containing all contents of the root
     *         {@code directory} (but not the directory itself).
     * @throws IOException
     *             It happens.
     */
    public static byte[] zipDirectoryContent(final File directory) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(out);
        // A non-directory is rejected before anything is returned. An empty directory, or one
        // whose listing returns null, still yields a valid empty archive.
        if (directory.isDirectory()) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    zip(zipOut, "", child);
                }
            }
            zipOut.close();
            return out.toByteArray();
        } else {
            throw new IllegalArgumentException("Must be directory");
        }
    }

    private static void zip(final ZipOutputStream zipOut, final String parent, final File file) throws IOException {
        String name = file.getName();
        // Top-level children have no prefix. Nested entries are joined with "/", for example
        // "sub/file.txt". Directories are written with a trailing slash before their contents are
        // added.
        String path = (StringUtils.isNotBlank(parent) ? parent + "/" : "") + name;
        if (file.isDirectory()) {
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
     * The stream variant skips neither hidden files nor executables nor blank names. Its only
     * check is that the canonical target stays under the unpack root, and a violation aborts the
     * whole expansion with an IOException.
     */
    private static void processZipEntry(final ZipInputStream zipStream, final ZipEntry zipEntry, final File unpackRoot)
            throws IOException {
        LOGGER.debug("Unzipping '{}'", zipEntry.getName());

        // Backslashes are turned into slashes before resolving, so names written with Windows
        // separators resolve as nested paths on every platform.
        File target = new File(unpackRoot, zipEntry.getName().replace("\\", "/"));

        // refuse entries that would end up outside the unpack root
        String rootPath = unpackRoot.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The root path plus a separator is compared so that a sibling such as "/tmp/root2" is not
        // accepted as being inside "/tmp/root". The root itself is allowed for entries that
        // resolve to it.
        if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
            LOGGER.warn(LogEvents.WARN.BAD_PATH_TREE_TRAVERSAL_ATTEMPT, zipEntry.getName(), zipEntry.getName());
            throw new IOException(LogEvents.WARN.BAD_PATH_TREE_TRAVERSAL_ATTEMPT.getMessage());
        }

        copyZipStreamToTarget(target, zipStream, zipEntry);
    }

    /**
     * The order matters here: skip checks come first, then the path check, and only then is
     * anything written. A rejected path throws, which stops the remaining entries from being
     * processed.
     */
    private static void processZipEntry(final ZipFile zipFile, final ZipEntry zipEntry, final File unpackRoot)
            throws IOException {

        LOGGER.debug("Unzipping '{}'", zipEntry.getName());

        // Ignore the top level entry, hidden files and executables
        if (shouldSkipEntry(zipFile, zipEntry)) {
            return;
        }

        final File target = createAndValidateTargetFile(unpackRoot, zipEntry.getName());

        PathUtils.checkPathTraversal(target.getPath(), unpackRoot.getAbsolutePath(), zipFile.getName());

        // Each entry gets a new input stream from the zip file, separate from the one opened in
        // shouldSkipEntry.
        copyZipStreamToTarget(target, zipFile.getInputStream(zipEntry), zipEntry);
    }

    private static boolean isTopLevelEntry(ZipEntry zipEntry) {
        // is the top level dir and should be ignored
        return StringUtils.isBlank(zipEntry.getName());
    }

    private static File createAndValidateTargetFile(final File unpackRoot, final String path) throws IOException {

        final String cleanPath = path.replace("\\", "/");

        if (PathUtils.isValidPath(cleanPath)) {
            return new File(unpackRoot, cleanPath);
        } else {
            LOGGER.warn(LogEvents.WARN.BAD_PATH_TREE_TRAVERSAL_ATTEMPT, path, path);
            throw new IOException(LogEvents.WARN.BAD_PATH_TREE_TRAVERSAL_ATTEMPT.getMessage());
        }
    }

    private static boolean shouldSkipEntry(ZipFile zipFile, ZipEntry entry) throws IOException {
        // if encountered a file that we should not process, skip it.
        if (isTopLevelEntry(entry) || HIDDEN_FILE_PATTERN.matcher(entry.getName()).find()) {
            return true;
        }

        // Skip Windows executables (MZ) and ELF binaries.
        byte[] firstBytes = new byte[4];
        InputStream inputStream = zipFile.getInputStream(entry);
        // A single read may return fewer than four bytes even when more exist. The return value is
        // ignored, so the check sees whatever bytes actually arrived.
        inputStream.read(firstBytes);
        inputStream.close();

        // Only the first four bytes are inspected, so an entry shorter than four bytes leaves the
        // rest zero. An entry is refused when its content starts with "MZ" or with 0x7F followed
        // by "ELF", whatever its name or extension.
        return (firstBytes[0] == 'M' && firstBytes[1] == 'Z')
                || (firstBytes[0] == 0x7F && firstBytes[1] == 'E'
                        && firstBytes[2] == 'L' && firstBytes[3] == 'F');
    }

    private static void copyZipStreamToTarget(final File target, final InputStream entryInputStream, final ZipEntry zipEntry)
            throws IOException {
        if (zipEntry.isDirectory()) {
            // Directory entries only create directories. Files create any missing parents first,
            // because entries may arrive before or without their directory entries.
            target.mkdirs();
        } else {
            // ensure the parent directory exists
            target.getParentFile().mkdirs();
            OutputStream outStream = new FileOutputStream(target);
            IOUtils.copy(entryInputStream, outStream);
            outStream.close();
        }
    }
}
