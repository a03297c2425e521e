/*
 * Declares a content-access contract: reading content statistics into a Spring ModelMap, clearing
 * a Hibernate cache for content, resolving a CSQueryRequest into CSDocument results, and handling
 * GET, POST, PUT and DELETE servlet requests, each returning an int.
 */
package com.galdalor.portal.foundation.integration.content;

import com.galdalor.portal.foundation.integration.content.api.domain.CSDocument;
import com.galdalor.portal.foundation.integration.content.api.domain.CSQueryRequest;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;

/**
 * Represents a way to read Content
 *
 */
public interface ContentDao {
  ModelMap getContentStatistics();

  void deleteContentHibernateCache();

    Collection<CSDocument> resolve(CSQueryRequest request);

    int doGet(HttpServletRequest request, HttpServletResponse response);

    int doPost(HttpServletRequest request, HttpServletResponse response);

    int doPut(HttpServletRequest request, HttpServletResponse response);

    int doDelete(HttpServletRequest request, HttpServletResponse response);


}
