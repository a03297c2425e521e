/*
 * Forwards each HTTP verb to the injected content DAO, passing the servlet request and response
 * through unchanged and returning the DAO's int result as is. The only state is the final DAO
 * reference, set once by Spring constructor injection, so all request handling happens in the DAO.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ContentProxyBusinessService;
import com.galdalor.portal.foundation.integration.content.ContentDao;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "ContentProxyBusinessService", so lookups by that name resolve to
 * this class.
 */
@Component(value="ContentProxyBusinessService")
public class ContentProxyBusinessServiceImpl implements ContentProxyBusinessService {
    /** Class wide logger. */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentProxyBusinessServiceImpl.class);

    /** The content DAO. */
    private final ContentDao contentDao;
    /**
     * Constructor for dependency injection.
     * @param pContentDao
     *     - the contentDao for interaction with foundationdb
     */
    @Autowired
    public ContentProxyBusinessServiceImpl(@Qualifier(value = "contentDaoImpl") ContentDao pContentDao) {
        // The qualifier selects the bean named "contentDaoImpl" when more than one ContentDao bean
        // exists.
        contentDao = pContentDao;
    }

    @Override
    public int doGet(HttpServletRequest request, HttpServletResponse response) {
        // No checks, logging or mapping happen here; the DAO's int is returned unchanged, and the
        // other verbs follow the same pattern.
        return contentDao.doGet(request, response);
    }

    @Override
    public int doPost(HttpServletRequest request, HttpServletResponse response) {
        return contentDao.doPost(request, response);
    }

    @Override
    public int doPut(HttpServletRequest request, HttpServletResponse response) {
        return contentDao.doPut(request, response);
    }

    @Override
    public int doDelete(HttpServletRequest request, HttpServletResponse response) {
        return contentDao.doDelete(request, response);
    }
}
