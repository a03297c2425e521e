package com.galdalor.portal.ptc.common.resource;

import com.galdalor.portal.ptc.common.resource.exception.ResourceNotReadableException;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;

/**
 * Helper class to handle loading resources whose locations are given as string.
 * Resources can be loaded from:
 * <ul>
 * <li>The classpath, specified using <code>CLASS_PATH_RESOURCE</code> e.g. <code>classpath:mycool.xsl</code></li>
 * <li>The servlet context, specified using <code>SERVLET_CONTEXT_RESOURCE</code> e.g. <code>web:mycool.html</code></li>
 * <li>The web, specified using <code>HTTP_RESOURCE</code> e.g. <code>http://example.com/mypage.xml</code></li>
 * </ul>
 * <p/>
 * The web loading facility also handles proxy settings.
 */
public class ResourceUtils {


    public static final String CLASS_PATH_RESOURCE = "classpath:";
    public static final String SERVLET_CONTEXT_RESOURCE = "web:";
    public static final String HTTP_RESOURCE = "http://";

    private final MasterResourceLoader masterResourceLoader;

    /**
     *
     * @param servletContext
     * @param siblingClass
     * @param configuration may be null
     */
    public ResourceUtils(ServletContext servletContext, Class siblingClass, WebResourceLoaderConfiguration configuration) {
        // Note the argument order: the constructor takes siblingClass first, then servletContext,
        // unlike this class's own constructor.
        masterResourceLoader=new MasterResourceLoader(siblingClass,servletContext, configuration);
    }

    /**
     * Loads an resource using the resource's location and returns an InputStream.
     *
     * @param location the location of the resource
     * @return an InputStream of the resource
     */
    @Deprecated
    public InputStream loadResource(String location) {
        // The resource exceptions reach callers unchecked by a throws clause, so they must be
        // unchecked exceptions for this to compile.
        return masterResourceLoader.loadResource(location);
    }

    /**
     * Loads an resource using the resource's location and returns its content as a string.
     *
     * @param location the location of the resource
     * @return a string with the resource's contents
     */
    @Deprecated
    public String loadResourceAsString(String location) {
        return masterResourceLoader.loadResourceAsString(location);
    }


    /**
     * @deprecated use {@link ExtendedResourceLoader#loadResourceAsString(String)}
     * @param loader
     * @param resourceLocation
     * @return
     */
    @Deprecated
    public static String loadResourceAsString(ResourceLoader loader, String resourceLocation) {
        // IOUtils.toString does not close the stream, so it is closed in the finally block.
        InputStream inputStream = loader.loadResource(resourceLocation);
        try {
            return IOUtils.toString(inputStream);
        } catch (IOException e) {
            // Read failures are rethrown the same way as in ExtendedResourceLoaderImpl, with the
            // path attached.
            ResourceNotReadableException resourceNotReadableException = new ResourceNotReadableException(e);
            resourceNotReadableException.setResourcePath(resourceLocation);
            throw resourceNotReadableException;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

}
