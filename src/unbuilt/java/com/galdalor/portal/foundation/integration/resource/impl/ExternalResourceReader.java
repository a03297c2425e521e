/*
 * Reads resources over URLs below a root configured under "foundation.external.contextroot". The
 * constructor rejects a blank root, makes it end with "/" and turns it into a UrlResource. resolve
 * then builds each resource URL relative to that root, and read, readAsString and exists all go
 * through resolve. A URL that cannot be built yields an InvalidResource that reports itself as
 * missing, so read returns an empty array and exists returns false instead of throwing. zip
 * returns an empty array and copy writes nothing; both only log.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.logging.LogEvents;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * Resource reader for resources below an external root URL, used with the profile 'ps-importexport-ex'
 */
public class ExternalResourceReader implements ResourceReader {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ExternalResourceReader.class);

    private String externalRoot;
    /**
     * Built once from the slash-terminated root; resolve uses its URL as the base for every
     * relative path.
     */
    private UrlResource rootResource;

    @Autowired
    public ExternalResourceReader(ApplicationConfiguration applicationConfiguration) {
        externalRoot = applicationConfiguration.getString("foundation.external.contextroot");
        // verifyExternalRoot may replace the field with a slash-terminated value, so a root ending
        // in "res" becomes "res/". The next line must therefore read the field after this call.
        verifyExternalRoot(externalRoot);
        try {
            rootResource = new UrlResource(externalRoot);
        } catch (MalformedURLException e) {
            LOGGER.error(LogEvents.ERROR.MALFORMED_EXTERNAL_ROOT, externalRoot, e);
            throw new FoundationConfigurationException("Malformed external root URL: '" + externalRoot + "'");
        }
    }

    @Override
    public byte[] read(CanonicalPath path) throws IOException {
        final Resource resource = resolve(path);
        // A missing resource gives an empty array, which callers cannot tell apart from an empty
        // file; readAsString then returns "".
        if (!resource.exists()) {
            return new byte[0];
        }

        InputStream in = null;

        // The whole resource is buffered in memory before it is returned.
        try {
            in = resource.getInputStream();
            // Create output buffer.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copy the input into the output buffer.
            IOUtils.copy(in, out);
            // Close resources.
            out.close();
            return out.toByteArray();
        } finally {
            // Runs even if the copy fails; safeClose skips the close when getInputStream threw and
            // in is still null.
            safeClose(in);
        }
    }

    @Override
    public String readAsString(CanonicalPath path) throws IOException {
        // new String(byte[]) decodes with the platform default charset, so non-ASCII content
        // depends on the JVM settings.
        return new String(read(path));
    }

    @Override
    public boolean exists(CanonicalPath path) {
        return resolve(path).exists();
    }

    @Override
    public Resource resolve(CanonicalPath path) {
        URL relativeUrl = null;
        try {
            // With a trailing slash on the root, "a/b.js" is added below it; without one, URL
            // resolution replaces the root's last segment. A leading "/" in the path resolves below
            // the root as well, since it is dropped first.
            relativeUrl = new URL(rootResource.getURL(), path.getPath().replaceFirst("^/+", ""));
            return new UrlResource(relativeUrl);
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.MALFORMED_RELATIVE_RESOURCE, path);
            return new InvalidResource(relativeUrl);
        }
    }

    @Override
    public byte[] zip(String directoryPath) throws IOException {
        LOGGER.info("External resources not zipped from path: {}", directoryPath);
        // Always empty: external resources are never packed, whatever directoryPath is.
        return new byte[0];
    }

    @Override
    public void copy(String directoryPath, File targetDirectory) throws IOException {
        // Null-safe, so a null target is still logged instead of throwing.
        final String targetpath = targetDirectory == null ? "null" : targetDirectory.getAbsolutePath();
        LOGGER.info("External resources not copied (from: {}, to: {})", directoryPath, targetpath);
    }

    private void safeClose(InputStream in) throws IOException {
        if (in != null) {
            in.close();
        }
    }

    private void verifyExternalRoot(String rootString) {
        // Null, empty and whitespace-only roots are rejected; because of trim, "  " counts as
        // blank.
        if (rootString == null || "".equals(rootString.trim())) {
            LOGGER.error(LogEvents.ERROR.EMPTY_EXTERNAL_ROOT);
            throw new FoundationConfigurationException(
                    "Profile ps-importexport-ex active but external resourceRoot not configured");
        }

        if (!rootString.endsWith("/")) {
            this.externalRoot = rootString + "/";
        }
    }

    /**
     * Resource that resolve returns when a URL cannot be built. It never exists and is never
     * readable, and its content, file, URI and filename accessors return null or 0. read checks
     * exists first, so it never reaches the null stream from getInputStream.
     */
    private static final class InvalidResource implements Resource {

        private final URL relativeUrl;

        public InvalidResource(URL relativeUrl) {
            this.relativeUrl = relativeUrl;
        }

        @Override
        public boolean exists() {
            return false;
        }

        @Override
        public boolean isReadable() {
            return false;
        }

        @Override
        public boolean isOpen() {
            return false;
        }

        @Override
        public URL getURL() throws IOException {
            return this.relativeUrl;
        }

        @Override
        public URI getURI() throws IOException {
            return null;
        }

        @Override
        public File getFile() throws IOException {
            return null;
        }

        @Override
        public long contentLength() throws IOException {
            return 0;
        }

        @Override
        public long lastModified() throws IOException {
            return 0;
        }

        @Override
        public Resource createRelative(String relativePath) throws IOException {
            return null;
        }

        @Override
        public String getFilename() {
            return null;
        }

        @Override
        public String getDescription() {
            return "Invalid resource due to malformed relative URL";
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return null;
        }

    }
}
