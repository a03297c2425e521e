/*
 * Passes every incoming HTTP request, whatever its method, to a PtcBusinessService bean.
 */
package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.business.service.PtcBusinessService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet that delegates every request to the {@link PtcBusinessService}.
 *
 */
public class PtcServlet extends HttpServlet {

	private PtcBusinessService ptcBusinessService;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ptcBusinessService.handleRequest(request, response);

	}

	/**
	 * The bean is looked up once from the web application context of this servlet context, so
	 * service relies on init having completed first.
	 */
	public void init() throws ServletException {
		ptcBusinessService = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext())
				.getBean(PtcBusinessService.class);
	}
}
