/*
 * Reads files from the deployed web application through the servlet context. Every operation goes
 * through resolve, which rejects WEB-INF and META-INF paths before building a
 * ServletContextResource; byte and string reads then delegate to the resource DAO. Spring supplies
 * the servlet context after construction through setServletContext, so resolve needs that call to
 * have happened first.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceDao;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.support.ServletContextResource;

public class WebappResourceReader extends AbstractResourceReader implements ServletContextAware {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(WebappResourceReader.class);

    private final transient ResourceDao resourceDao;
    /**
     * Set through setServletContext; null until then.
     */
    private transient ServletContext servletContext;

    @Autowired
    public WebappResourceReader(@Qualifier("resourceDao") ResourceDao pResourceDao) {
        resourceDao = pResourceDao;
    }

    @Override
    public void setServletContext(ServletContext pServletContext) {
        LOGGER.trace("setServletContext({})", pServletContext);
        servletContext = pServletContext;
    }

    @Override
    public byte[] read(CanonicalPath path) throws IOException {
        LOGGER.trace("read({})", path);
        Resource resource = resolve(path);
        return resourceDao.fetchResourceAsByteArray(resource);
    }

    @Override
    public String readAsString(CanonicalPath path) throws IOException {
        LOGGER.trace("readAsString({})", path);
        Resource resource = resolve(path);
        return resourceDao.fetchResourceAsString(resource);
    }

    @Override
    public Resource resolve(CanonicalPath path) {
        LOGGER.trace("resolve({})", path);
        WebappResourceValidator.assertNotProtected(path.getPath());
        // The path is handed to the servlet context unchanged after the protection check.
        return new ServletContextResource(servletContext, path.getPath());
    }

    @Override
    public boolean exists(CanonicalPath path) {
        LOGGER.trace("exists({})", path);
        Resource resource = resolve(path);
        // A protected path throws ProtectedResourceException from resolve instead of returning
        // false.
        return resource.exists();
    }

    @Override
    public byte[] zip(String directoryPath) throws IOException {
        LOGGER.trace("zip({})", directoryPath);
        // Zipping is delegated to the base class's zipDirectory.
        return zipDirectory(directoryPath);
    }

    @Override
    public void copy(String directoryPath, File targetDirectory) throws IOException {
        LOGGER.trace("copy({})", directoryPath, targetDirectory);
        // getFile works only when the resource maps to a file on disk; otherwise Spring throws
        // FileNotFoundException. The source path also passes the protection check through resolve.
        FileUtils.copyDirectory(resolve(new CanonicalPath(directoryPath)).getFile(), targetDirectory);
    }
}
