/*
 * A Spring AspectJ aspect that wraps content proxy, structured content and repository deletion
 * calls and publishes create, update and delete content events through the dispatcher inherited
 * from AbstractAroundAdvice. For the HTTP proxy methods it runs the target first, then reads
 * request parameters, and dispatches only when an audit path parameter is present and the returned
 * status is below 400. The structured content advices build the event from the returned document's
 * cmis:path property. For update, delete and repository deletion, the context name comes from the
 * content repository DAO, looked up by repository id.
 */
package com.galdalor.portal.foundation.business.events.advices;

import com.galdalor.portal.foundation.business.events.impl.content.CreateContentEvent;
import com.galdalor.portal.foundation.business.events.impl.content.DeleteContentEvent;
import com.galdalor.portal.foundation.business.events.impl.content.UpdateContentEvent;
import com.galdalor.portal.foundation.integration.persistence.api.ContentRepositoryDao;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.runtime.DocumentImpl;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Aspect
@Component
public class ContentProxyBusinessServiceAroundAdvice extends AbstractAroundAdvice {

    @Autowired
    private ContentRepositoryDao contentRepositoryDao;

    private static final String CONTENT_TYPE = "CONTENT";

    private static final String FOLDER_TYPE = "FOLDER";

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*ContentProxyBusinessServiceImpl.doPost(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundCreate(final ProceedingJoinPoint pjp) throws Throwable {

        // The advised doPost must take the servlet request as its first argument, or this cast
        // throws ClassCastException.
        final HttpServletRequest request = (HttpServletRequest) pjp.getArgs()[0];

        // The target runs before any event is built so its status can decide dispatch; the result
        // is unboxed to int, so a null return would throw NullPointerException.
        int statusCode = (Integer) pjp.proceed();

        // Requests without auditLogItemFullPath pass through with no event at all.
        String contentFullPath = getParameter(request, "auditLogItemFullPath");
        if (contentFullPath != null) {
            // The context name here comes straight from the portalName parameter, whereas update
            // and delete resolve it from the request URI through the DAO.
            CreateContentEvent createEvent = new CreateContentEvent(getUsername(), contentFullPath,
                    getContentType(getParameter(request, "isFolder")),
                    getParameter(request, "portalName"));

            // The event is built even on failure but only dispatched for success codes, e.g. 201
            // dispatches while 404 or 500 does not.
            if (!isError(statusCode)) {
                getEventDispatcher().dispatchEvent(createEvent);
            }
        }
        return statusCode;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*ContentProxyBusinessServiceImpl.doPut(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundUpdate(final ProceedingJoinPoint pjp) throws Throwable {

        final HttpServletRequest request = (HttpServletRequest) pjp.getArgs()[0];

        int statusCode = (Integer) pjp.proceed();

        String contentFullPath = getParameter(request, "auditLogItemFullPath");
        if (contentFullPath != null) {
            // substringBetween takes the text between the first "atom/" and the next "/", e.g.
            // "/cs/atom/repo1/children" gives "repo1"; it yields null when either marker is
            // missing.
            String repositoryId = StringUtils.substringBetween(request.getRequestURI(), "atom/", "/");

            // Translates the repository id from the URI into the context name the event is filed
            // under.
            final String contextItemName = contentRepositoryDao.getContentRepositoryContextNameById(repositoryId);

            final UpdateContentEvent updateEvent = new UpdateContentEvent(getUsername(), contentFullPath,
                    getContentType(getParameter(request, "isFolder")), contextItemName);

            if (!isError(statusCode)) {
                getEventDispatcher().dispatchEvent(updateEvent);
            }
        }
        return statusCode;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*ContentProxyBusinessServiceImpl.doDelete(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundDelete(final ProceedingJoinPoint pjp) throws Throwable {

        final HttpServletRequest request = (HttpServletRequest) pjp.getArgs()[0];

        int statusCode = (Integer) pjp.proceed();

        String contentFullPath = getParameter(request, "auditLogItemFullPath");
        if (contentFullPath != null) {
            // Same URI parsing and DAO lookup as in aroundUpdate.
            String repositoryId = StringUtils.substringBetween(request.getRequestURI(), "atom/", "/");

            final String contextItemName = contentRepositoryDao.getContentRepositoryContextNameById(repositoryId);

            final DeleteContentEvent deleteEvent = new DeleteContentEvent(getUsername(), contentFullPath,
                    getContentType(getParameter(request, "isFolder")), contextItemName);

            if (!isError(statusCode)) {
                getEventDispatcher().dispatchEvent(deleteEvent);
            }
        }
        return statusCode;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*StructuredContentBusinessServiceImpl.createStructuredContentInstance(..))")
    public Object aroundCreateStructureContent(final ProceedingJoinPoint pjp) throws Throwable {

        // The first argument of the advised method is taken as the context name.
        final String contextName = (String) pjp.getArgs()[0];

        // A null result means nothing was created, so no event is sent; any other non-DocumentImpl
        // return fails the cast.
        final DocumentImpl result = (DocumentImpl) pjp.proceed();

        if (result != null) {
            // The event path is the first value of the document's cmis:path property, and the type
            // is always CONTENT.
            final CreateContentEvent createEvent = new CreateContentEvent(getUsername(), result.getProperty("cmis:path")
                    .getFirstValue().toString(), CONTENT_TYPE, contextName);
            getEventDispatcher().dispatchEvent(createEvent);
        }
        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*StructuredContentBusinessServiceImpl.updateStructuredContentInstance(..))")
    public Object aroundUpdateStructureContent(final ProceedingJoinPoint pjp) throws Throwable {

        final String contextName = (String) pjp.getArgs()[0];

        final DocumentImpl result = (DocumentImpl) pjp.proceed();

        if (result != null) {
            // Same path extraction as the create advice, wrapped in an update event with type
            // CONTENT.
            final UpdateContentEvent createEvent = new UpdateContentEvent(getUsername(), result
                    .getProperty("cmis:path").getFirstValue().toString(), CONTENT_TYPE, contextName);
            getEventDispatcher().dispatchEvent(createEvent);
        }
        return result;
    }

    @Around("execution(* com.galdalor.portal.commons.api.content.*RepositoryClientImpl.deleteRepository(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundDeleteContentRepository(final ProceedingJoinPoint pjp) throws Throwable {
        // The repository id is the second argument of deleteRepository.
        String repositoryId = (String) pjp.getArgs()[1];

        final String contextItemName = contentRepositoryDao.getContentRepositoryContextNameById(repositoryId);

        // The context name is used both as the event path and as its context, with type
        // CONTENTREPOSITORY.
        final DeleteContentEvent deleteRepositoryEvent = new DeleteContentEvent(getUsername(), contextItemName,
                "CONTENTREPOSITORY", contextItemName);
        // The event is dispatched before the target runs, so it is sent even when the deletion
        // then throws.
        getEventDispatcher().dispatchEvent(deleteRepositoryEvent);
        return pjp.proceed();
    }

    /**
     * Retrieves the value of the parameter from the request, cut to at most 150 characters.
     * 
     * @param request
     *            the http servlet request.
     * @param parameterName
     *            the name of the parameter to be retrieved.
     * @return the value of the parameter.
     */
    private String getParameter(HttpServletRequest request, String parameterName) {
        // Values longer than 150 characters are cut to the first 150, e.g. a 200-character path
        // keeps characters 0 to 149; a missing parameter stays null.
        final String parameter = request.getParameter(parameterName);
        if (parameter != null) {
            if (parameter.length() > 150) {
                return parameter.substring(0, 150);
            }
            return parameter;
        }
        return null;
    }

    /**
     * Converts the string representation of the is folder param to the content type.
     * 
     * @param isFolder
     *            the string representation of is folder param.
     * @return the content type.
     */
    private String getContentType(String isFolder) {
        if (isFolder != null) {
            // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives FOLDER
            // while "yes" or "1" give CONTENT.
            return Boolean.valueOf(isFolder) ? FOLDER_TYPE : CONTENT_TYPE;
        }
        return CONTENT_TYPE;
    }

    /**
     * Checks whether the proceeding point has failed.
     * 
     * @param httpStatus
     *            the http status returned after the proceeding point has completed its execution.
     * @return <code>true</code> if the sub-flow has failed and <code>false</code> otherwise.
     */
    private boolean isError(int httpStatus) {
        // Any 4xx or 5xx status counts as failure; 2xx and 3xx codes count as success.
        return httpStatus >= 400;
    }
}
