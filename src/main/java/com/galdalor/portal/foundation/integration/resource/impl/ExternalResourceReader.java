/*
 * Reads resources from an external URL root taken from the foundation.external.contextroot
 * setting. Each path has a leading "static/" removed and is resolved against that root as a
 * relative URL. An optional regex, foundation.external.filter.pattern, limits which paths exists
 * reports as present, which is how this reader opts in or out when placed in a chain of readers.
 * Both settings are read once in the constructor, and a blank or malformed root fails
 * construction. zip and copy only log and never touch the external source.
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
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

public class ExternalResourceReader extends AbstractResourceReader implements ResourceReader {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ExternalResourceReader.class);

    /**
     * Anchored at the start, so only a leading "static/" is removed; "img/static/a.png" is left
     * intact.
     */
    private static final String STATIC_ROOT_REGEX = "^static/";

    private static final String FOUNDATION_EXTERNAL = "foundation.external.";
    public static final String FOUNDATION_EXTERNAL_CONTEXTROOT = FOUNDATION_EXTERNAL + "contextroot";
    public static final String FOUNDATION_EXTERNAL_FILTER_PATTERN = FOUNDATION_EXTERNAL + "filter.pattern";

    private final UrlResource rootResource;
    /**
     * Null means no filter, in which case every path is treated as external.
     */
    private final Pattern filterPattern;

    /**
     * The filter is compiled before the root is read, so an invalid regex fails with a
     * PatternSyntaxException before the root is checked.
     */
    @Autowired
    public ExternalResourceReader(final ApplicationConfiguration applicationConfiguration) {
        this.filterPattern = getCompiledFilterPattern(applicationConfiguration);
        this.rootResource = getRootResource(applicationConfiguration);
    }


    /**
     * A missing or unresolvable resource yields an empty array instead of an exception. The filter
     * pattern is not consulted here, only in exists.
     */
    @Override
    public byte[] read(final CanonicalPath path) throws IOException {
        LOGGER.trace("read({})", path);
        final Resource resource = resolve(path);
        if (!resource.exists()) {
            return new byte[0];
        }

        InputStream in = null;
        try {
            in = resource.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(in, out);
            out.close();
            return out.toByteArray();
        } finally {
            // Runs even when the copy fails, so the input stream is released on every path out of
            // the try block.
            safeClose(in);
        }
    }

    @Override
    public String readAsString(final CanonicalPath path) throws IOException {
        LOGGER.trace("readAsString({})", path);
        // Decodes with the platform default charset, so non-ASCII content may read differently on
        // hosts with different defaults.
        return new String(read(path));
    }

    @Override
    public boolean exists(final CanonicalPath path) {
        LOGGER.trace("exists({})", path);
        // The filter is tested first, so paths it rejects are never resolved or probed. matches()
        // requires the whole path, still including any "static/" prefix, to fit the pattern, not
        // just a substring.
        return shouldBeResolvedExternally(path.getPath()) && resolve(path).exists();
    }

    @Override
    public Resource resolve(final CanonicalPath path) {
        LOGGER.trace("resolve({})", path);
        URL relativeUrl = null;
        try {
            // Both a failing getURL on the root and a MalformedURLException from this constructor
            // land in the catch block. In the second case relativeUrl is still null when the
            // InvalidResource is built.
            relativeUrl = new URL(rootResource.getURL(), path.getPath().replaceFirst(STATIC_ROOT_REGEX, ""));
            return new UrlResource(relativeUrl);
        } catch (final IOException e) {
            LOGGER.error(LogEvents.ERROR.MALFORMED_RELATIVE_RESOURCE, path);
            return new InvalidResource(relativeUrl);
        }
    }

    /**
     * Returns an empty array rather than throwing, so callers that zip a directory get no content
     * from external sources.
     */
    @Override
    public byte[] zip(final String directoryPath) throws IOException {
        LOGGER.trace("zip({})", directoryPath);
        LOGGER.info("External resources not zipped from path: {}", directoryPath);
        return new byte[0];
    }

    @Override
    public void copy(final String directoryPath, final File targetDirectory) throws IOException {
        LOGGER.trace("copy({},{})", directoryPath, targetDirectory);
        // Guards only the log message; a null target is accepted because nothing is copied.
        final String targetpath = targetDirectory == null ? "null" : targetDirectory.getAbsolutePath();
        LOGGER.info("External resources not copied (from: {}, to: {})", directoryPath, targetpath);
    }

    private void safeClose(final InputStream in) throws IOException {
        if (in != null) {
            in.close();
        }
    }

    /**
     * A blank property disables filtering by returning null instead of compiling an empty pattern.
     */
    private Pattern getCompiledFilterPattern(final ApplicationConfiguration applicationConfiguration) {
        LOGGER.trace("getCompiledFilterPattern({})", applicationConfiguration);
        final String pattern = applicationConfiguration.getString(FOUNDATION_EXTERNAL_FILTER_PATTERN);
        if (StringUtils.isBlank(pattern)) {
            LOGGER.info(FOUNDATION_EXTERNAL_FILTER_PATTERN + " property is blank. ps-exportimport-ext profile "
                    + "will be used for all resources");
            return null;
        }

        return Pattern.compile(pattern);
    }

    private UrlResource getRootResource(final ApplicationConfiguration applicationConfiguration) {
        LOGGER.trace("getRootResource({})", applicationConfiguration);
        final String externalRoot = getExternalRoot(applicationConfiguration);
        try {
            return new UrlResource(externalRoot);
        } catch (final MalformedURLException e) {
            LOGGER.error(LogEvents.ERROR.MALFORMED_EXTERNAL_ROOT, externalRoot, e);
            throw new FoundationConfigurationException("Malformed external root URL: '" + externalRoot + "'");
        }
    }

    private String getExternalRoot(final ApplicationConfiguration applicationConfiguration) {
        LOGGER.trace("getExternalRoot({})", applicationConfiguration);
        String rootString = applicationConfiguration.getString(FOUNDATION_EXTERNAL_CONTEXTROOT);
        if (StringUtils.isBlank(rootString)) {
            LOGGER.error(LogEvents.ERROR.EMPTY_EXTERNAL_ROOT);
            throw new FoundationConfigurationException(
                    "Profile ps-exportimport-ext is active but external contextRoot is not configured");
        }
        rootString = rootString.trim();
        final String delimiter = "/";
        if (!StringUtils.endsWith(rootString, delimiter)) {
            rootString += delimiter;
        }
        LOGGER.debug(FOUNDATION_EXTERNAL_CONTEXTROOT + " is resolved as " + rootString);
        return rootString;
    }

    private boolean shouldBeResolvedExternally(final String path) {
        LOGGER.trace("shouldBeResolvedExternally({})", path);
        return filterPattern == null || filterPattern.matcher(path).matches();
    }

    /**
     * Placeholder returned when a relative URL cannot be built. exists is false, so read returns
     * an empty array before ever calling getInputStream, which would return null.
     */
    private static final class InvalidResource implements Resource {
        private final URL relativeUrl;

        public InvalidResource(final URL relativeUrl) {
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
        public Resource createRelative(final String relativePath) throws IOException {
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
