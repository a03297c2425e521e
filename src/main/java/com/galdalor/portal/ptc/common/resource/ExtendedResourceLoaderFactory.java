/*
 * Assembles the standard resource-loading chain: one loader each for the servlet context, the
 * classpath, HTTP and files, handed in that order to a DelegatingResourceLoader, which
 * ExtendedResourceLoaderImpl then wraps to add string loading. Each call builds a fresh set of
 * loaders and nothing is kept between calls.
 */
package com.galdalor.portal.ptc.common.resource;

import com.galdalor.portal.ptc.common.resource.impl.ClasspathResourceLoader;
import com.galdalor.portal.ptc.common.resource.impl.DelegatingResourceLoader;
import com.galdalor.portal.ptc.common.resource.impl.FileResourceLoader;
import com.galdalor.portal.ptc.common.resource.impl.ServletContextResourceLoader;
import com.galdalor.portal.ptc.common.resource.impl.WebResourceLoader;

import java.util.Arrays;

import javax.servlet.ServletContext;

/**
 * Constructs extended resource loader instances.
 *
 *
 */
public class ExtendedResourceLoaderFactory {

    /**
     *
     * @param siblingClass
     * @param servletContext
     * @param webConfiguration
     * @return non null
     */
    public static ExtendedResourceLoader createExtendedResourceLoader(Class siblingClass, ServletContext servletContext, WebResourceLoaderConfiguration webConfiguration) {

        // Each parameter feeds a separate loader: siblingClass the classpath loader,
        // servletContext the servlet-context loader, and webConfiguration the HttpClient provider
        // behind the web loader.
        ClasspathResourceLoader classpathResourceLoader = createClasspathResourceLoader(siblingClass);

        ServletContextResourceLoader servletContextResourceLoader = createServletContextResourceLoader(servletContext);

        WebResourceLoader webResourceLoader = createWebResourceLoader(webConfiguration);

        FileResourceLoader fileResourceLoader = createFileResourceLoader();

        // The argument order here fixes the order of the list given to the delegating loader, so
        // swapping arguments changes the sequence in which it sees the four loaders.
        DelegatingResourceLoader delegatingResourceLoader = createDelegatingResourceLoader(
                servletContextResourceLoader,
                classpathResourceLoader,
                webResourceLoader,
                fileResourceLoader
        );
        ExtendedResourceLoader extendedResourceLoader = createExtendedResourceLoader(delegatingResourceLoader);

        return extendedResourceLoader;
    }

    private static ClasspathResourceLoader createClasspathResourceLoader(Class siblingClass) {
        ClasspathResourceLoader classpathResourceLoader;
        // A null siblingClass selects the no-argument ClasspathResourceLoader constructor instead
        // of the sibling-class one.
        if (siblingClass == null) {
            classpathResourceLoader = new ClasspathResourceLoader();
        } else {
            classpathResourceLoader = new ClasspathResourceLoader(siblingClass);
        }
        return classpathResourceLoader;
    }

    private static ServletContextResourceLoader createServletContextResourceLoader(ServletContext servletContext) {
        return new ServletContextResourceLoader(servletContext);
    }


    private static WebResourceLoader createWebResourceLoader(WebResourceLoaderConfiguration webConfiguration) {
        // The configuration is only stored here and is read when the web loader asks the provider
        // for an HttpClient; MasterResourceLoader replaces a null configuration with a default
        // before reaching this point.
        WebConfigurationHttpClientProvider httpClientProvider = new WebConfigurationHttpClientProvider(webConfiguration);
        return new WebResourceLoader(httpClientProvider);
    }

    private static FileResourceLoader createFileResourceLoader() {
        return new FileResourceLoader();
    }

    private static DelegatingResourceLoader createDelegatingResourceLoader(ServletContextResourceLoader servletContextResourceLoader, ClasspathResourceLoader classpathResourceLoader, WebResourceLoader webResourceLoader, FileResourceLoader fileResourceLoader) {
        // Arrays.asList gives a fixed-size list backed by the array, keeping the elements in the
        // order written.
        DelegatingResourceLoader delegatingResourceLoader = new DelegatingResourceLoader(Arrays.asList(new ResourceLoader[]{
                servletContextResourceLoader,
                classpathResourceLoader,
                webResourceLoader,
                fileResourceLoader
        }));
        return delegatingResourceLoader;
    }

    /**
     * Overloads the public method by parameter type; the call at the end of the public method
     * resolves here because its argument is a DelegatingResourceLoader.
     */
    private static ExtendedResourceLoader createExtendedResourceLoader(DelegatingResourceLoader delegatingResourceLoader) {
        return new ExtendedResourceLoaderImpl(delegatingResourceLoader);
    }
}
