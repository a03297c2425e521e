package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.presentation.renderer.request.TabContainerRequest;
import com.galdalor.portal.foundation.presentation.renderer.resolver.TabContainerResolver;
import com.galdalor.portal.foundation.presentation.util.SpringBeanProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.Tag;

/**
 * This class builds a tab container request through the link business service, which looks into the tab container
 * and its parents to retrieve the links, and puts it on the request.
 *
 */
public class TabContainerInitTag extends BaseItemTag {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -2923390697593043718L;

    /** Business service used to fetch links. */
    private final transient LinkBusinessService linkBusinessService;

    /**
     * Default constructor. Uses {@link SpringBeanProvider} to get a reference to the {@link LinkBusinessService}.
     */
    public TabContainerInitTag() {

        // The no-argument constructor is used by the JSP container; the other takes the service
        // directly.
        this.linkBusinessService = SpringBeanProvider.getLinkBusinessService();
    }

    public TabContainerInitTag(final LinkBusinessService pLinkBusinessService) {
        this.linkBusinessService = pLinkBusinessService;
    }

    @Override
    protected int doStartTagInternal() throws Exception {
        // Flushes what the page has written so far before the resolver runs.
        pageContext.getOut().flush();

        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

        TabContainerResolver resolver = new TabContainerResolver(this.linkBusinessService);

        // The first argument passes as null; the container is identified only by src.
        TabContainerRequest tabContainerRequest = (TabContainerRequest)resolver.build(null, this.src, request);

        request.setAttribute("tabContainerRequest", tabContainerRequest);

        // The tag never evaluates a body; its only effect is the request attribute.
        return Tag.SKIP_BODY;
    }

}
