/*
 * Audits create, update and delete requests handled by content proxy services. Each advice first
 * runs the intercepted doPost, doPut or doDelete, then reads the request parameters. When an audit
 * path is supplied and the returned HTTP status is below 400, it dispatches a matching content
 * event. The target's status code is passed back as the advice's result. Update and delete resolve
 * the repository's context name from the request URI through the DAO, while create takes the
 * portal name directly from a request parameter.
 */
package com.galdalor.portal.foundation.business.events.advices;

import com.galdalor.portal.foundation.business.events.impl.content.ContentType;
import com.galdalor.portal.foundation.business.events.impl.content.CreateContentEvent;
import com.galdalor.portal.foundation.business.events.impl.content.DeleteContentEvent;
import com.galdalor.portal.foundation.business.events.impl.content.UpdateContentEvent;
import com.galdalor.portal.foundation.integration.persistence.api.ContentRepositoryDao;

import javax.servlet.http.HttpServletRequest;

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
	
	@Around("execution(* com.galdalor.portal.foundation.business.service.impl.*ContentProxyBusinessServiceImpl.doPost(..))")
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
	public Object aroundCreate(ProceedingJoinPoint pjp) throws Throwable {
		final HttpServletRequest request = (HttpServletRequest) pjp.getArgs()[0];
		// The target runs first, so its outcome is known before any event is built. The result
		// must be an Integer, which is unboxed here.
		final int statusCode = (Integer)pjp.proceed();
		
		final String contentFullPath = this.getParameter(request, "auditLogItemFullPath");
		// Requests without auditLogItemFullPath produce no event. For error statuses the event is
		// still built but is not dispatched.
		if ( contentFullPath != null ) {
			final CreateContentEvent createEvent = new CreateContentEvent(this.getUsername(), contentFullPath, 
					this.getContentType(this.getParameter(request, "isFolder")), this.getParameter(request, "portalName")); 
			if (!isError(statusCode)) {
				getEventDispatcher().dispatchEvent(createEvent);
			}
		}
		return statusCode;
	}
	
	@Around("execution(* com.galdalor.portal.foundation.business.service.impl.*ContentProxyBusinessServiceImpl.doPut(..))")
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
	public Object aroundUpdate(ProceedingJoinPoint pjp) throws Throwable {
		final HttpServletRequest request = (HttpServletRequest) pjp.getArgs()[0];
		final int statusCode = (Integer)pjp.proceed();
		
		final String contentFullPath = this.getParameter(request, "auditLogItemFullPath");
		if ( contentFullPath != null ) {
			// Takes the URI segment right after "atom/", e.g. "/proxy/atom/repo7/path" gives
			// "repo7". StringUtils returns null when either marker is missing.
			final String repositoryId = StringUtils.substringBetween(request.getRequestURI(), "atom/", "/");
			final String contextItemName = this.contentRepositoryDao.getContentRepositoryContextNameById(repositoryId);
			
			final UpdateContentEvent updateEvent = new UpdateContentEvent(getUsername(), contentFullPath, 
					this.getContentType(this.getParameter(request, "isFolder")), contextItemName);
			if (!isError(statusCode)) {
				getEventDispatcher().dispatchEvent(updateEvent);
			}
		}
		return statusCode;
	}

	@Around("execution(* com.galdalor.portal.foundation.business.service.impl.*ContentProxyBusinessServiceImpl.doDelete(..))")
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
	public Object aroundDelete(ProceedingJoinPoint pjp) throws Throwable {
		final HttpServletRequest request = (HttpServletRequest) pjp.getArgs()[0];
		final int statusCode = (Integer)pjp.proceed();

		final String contentFullPath = this.getParameter(request, "auditLogItemFullPath");
		if ( contentFullPath != null ) {
			final String repositoryId = StringUtils.substringBetween(request.getRequestURI(), "atom/", "/");
			final String contextItemName = this.contentRepositoryDao.getContentRepositoryContextNameById(repositoryId);
			
			// Because getUsername runs after proceed, a missing current user raises
			// NoAuthenticationException after the target has already completed.
			final DeleteContentEvent deleteEvent = new DeleteContentEvent(getUsername(), contentFullPath, 
					this.getContentType(this.getParameter(request, "isFolder")), contextItemName); 
			if (!isError(statusCode)) {
				getEventDispatcher().dispatchEvent(deleteEvent);
			}
		}
		return statusCode;
	}
	
	/**
	 * Reads a request parameter and cuts it to at most 150 characters, e.g. a 200-character value
	 * keeps its first 150. A missing parameter stays null.
	 */
	private String getParameter(final HttpServletRequest request, final String parameterName) {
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
	 * Maps the isFolder parameter to a content type name: "true" in any letter case gives FOLDER.
	 * Any other text, or a missing parameter, gives CONTENT.
	 */
	private String getContentType(final String isFolder) {
		if (isFolder != null) {
			return Boolean.valueOf(isFolder) ? ContentType.FOLDER.name() : ContentType.CONTENT.name();
		}
		return ContentType.CONTENT.name();
	}

	/**
	 * Treats HTTP 4xx and 5xx as errors: 404 and 500 return true, while 399 and 201 return false.
	 */
	private boolean isError(final int httpStatus) {
		return httpStatus >= 400;
	}
}
