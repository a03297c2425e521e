/*
 * Renders widget templates and sanitizes widget HTML. For templates, the Mustache view resolver
 * builds a view, and the view writes into a thread-local response wrapper instead of the real
 * response; the buffered text in that wrapper is returned as the result. For HTML, two OWASP
 * policy factories are built when the instance is created and reused on every call. cleanHtml
 * picks one of them from the design-mode flag of the current thread's request context. The two
 * policies differ only in the data-ice attributes on anchors and images: the design-mode policy
 * keeps them and the other removes them.
 */
package com.galdalor.portal.foundation.presentation.renderer.content;

import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.presentation.renderer.mustache.MustacheViewResolver;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;
import com.galdalor.portal.foundation.presentation.wrapper.BackbaseHttpServletResponseWrapper;
import com.galdalor.portal.foundation.presentation.wrapper.ThreadLocalResponseWrapperFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.owasp.html.AttributePolicy;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.View;

@Component
public class ContentRendererImpl implements ContentRenderer {

    /**
     * These three data-ice attribute names are the only difference between the two policies, and
     * they apply only to a and img elements.
     */
    public static final String MANAGEABLE_LINK_ATTR = "data-ice-link-ref";
    public static final String CONTENT_PATH = "data-ice-content-path";
    public static final String CONTENT_PREVIEW = "data-ice-content-preview";
    public static final String ANCHOR_TAG = "a";
    public static final String IMG_TAG = "img";

    private final MustacheViewResolver templateViewResolver;
    /**
     * Both factories are built during field initialization, before the constructor body runs, so
     * cleanHtml never builds a policy per call.
     */
    protected PolicyFactory whitelist = createWhitelistWithDesignMode(false);
    protected PolicyFactory whitelistForDesignMode = createWhitelistWithDesignMode(true);

    @Autowired
    public ContentRendererImpl(MustacheViewResolver mustacheViewResolver) {
        templateViewResolver = mustacheViewResolver;
    }

    @Override
    public String renderTemplate(Map<String, Object> model, String template) throws Exception {

        // The view writes into this wrapper rather than the live response, so getResult can return
        // the rendered markup as a string without anything being sent to the client.
        BackbaseHttpServletResponseWrapper responseWrapper = ThreadLocalResponseWrapperFactory.createResponseWrapper();
        HttpServletRequest request = ContextUtils.getCurrentRequest();

        View contentRenderingView = resolveTemplateView(template);
        contentRenderingView.render(model, request, responseWrapper);
        return responseWrapper.getResult();
    }

    @Override
    public String cleanHtml(String html) {
        PolicyFactory whitelistToUse;
        // The design-mode flag comes from the thread-local request context, so this method needs a
        // thread on which that context has been set up.
        if (ThreadLocalRequestContext.getContext().isDesignMode()) {
            whitelistToUse = whitelistForDesignMode;
        } else {
            whitelistToUse = whitelist;
        }
        return whitelistToUse.sanitize(html);
    }

    private View resolveTemplateView(String viewInput) throws Exception {
        return this.templateViewResolver.buildTemplateView(viewInput);
    }

    /**
     * Creates a PolicyFactory that is used to whitelist elements in the sanitized html.
     * The preview/content path attributes are allowed in the design mode only. If not in the design mode,
     * these attributes are disallowed altogether.
     *
     * @param allowManageableLinkAttributes true to enable manageable links (only used for the design mode).
     * @return a PolicyFactory.
     */
    private PolicyFactory createWhitelistWithDesignMode(final boolean allowManageableLinkAttributes) {
        final AttributePolicy nonEmptyAttribute =
            new AttributePolicy() {
                @Override
                public String apply(String elementName, String attributeName, String value) {
                    // Returning null makes the sanitizer drop the attribute. A value that is empty
                    // or only whitespace, such as "  ", is dropped, and any other value is kept
                    // exactly as given.
                    return "".equals(value.trim()) ? null : value;
                }
            };

        // accepts digits only; a fractional part is cut off
        final AttributePolicy integerPattern =
            new AttributePolicy() {
                @Override
                public String apply(String elementName, String attributeName, String value) {
                    // Traced examples: "100" gives "100", "12.5" gives "12", ".5" gives null,
                    // "12px" gives null and "" gives null. The method returns at the first dot, so
                    // "12.x" gives "12" because the characters after the dot are never checked.
                    int n = value.length();
                    if (n == 0) {
                        return null;
                    }
                    for (int i = 0; i < n; ++i) {
                        char ch = value.charAt(i);
                        if (ch == '.') {
                            if (i == 0) {
                                return null;
                            }
                            return value.substring(0, i);
                        }
                        if ('0' > ch || ch > '9') {
                            return null;
                        }
                    }
                    return value;
                }
            };

        HtmlPolicyBuilder htmlPolicyBuilder = new HtmlPolicyBuilder();

        // Outside design mode the data-ice attributes are listed explicitly as disallowed; in
        // design mode the same names are allowed on the same elements.
        if (!allowManageableLinkAttributes) {
            htmlPolicyBuilder
                .disallowAttributes(MANAGEABLE_LINK_ATTR, CONTENT_PATH).onElements(ANCHOR_TAG)
                .disallowAttributes(CONTENT_PATH, CONTENT_PREVIEW).onElements(IMG_TAG);
        } else {
            htmlPolicyBuilder
                .allowAttributes(MANAGEABLE_LINK_ATTR, CONTENT_PATH).onElements(ANCHOR_TAG)
                .allowAttributes(CONTENT_PATH, CONTENT_PREVIEW).onElements(IMG_TAG);
        }

        // This policy is shared by both modes. Allowed URL protocols are http and https, then the
        // standard set, then ftp. Links get rel="nofollow" added. The href and src attributes on a
        // and img must also pass nonEmptyAttribute. The target attribute is limited to four
        // keywords and matched case-sensitively, because the first argument to matching is false.
        htmlPolicyBuilder
            .allowUrlProtocols("http", "https")
            .allowElements("img")
            .allowCommonBlockElements()
            .allowCommonInlineFormattingElements()
            .allowElements("caption", "cite", "col", "colgroup", "dd", "dl", "dt", "em", "pre", "q", "table", "tbody", "td", "tfoot", "th", "thead", "tr")
            .allowStyling()
            .allowAttributes("alt", "src").onElements("img")
            .allowAttributes("border", "height", "width").matching(integerPattern).onElements("img")
            .allowWithoutAttributes("img")
            .allowStandardUrlProtocols()
            // Allow href attributes
            .allowElements("a")
            .allowAttributes("href").onElements("a")
            .requireRelNofollowOnLinks()

            .allowAttributes("class", "alink", "bgcolor", "border", "cellpadding", "cellspacing", "color", "cols", "coords",
                "dir", "face", "hspace", "ismap", "lang", "marginheight", "marginwidth", "multiple", "nohref", "noresize", "noshade", "nowrap", "ref",
                "rel", "rev", "rows", "scrolling", "shape", "tabindex", "usemap", "valign", "value", "vlink", "vspace")
            .globally()
            .allowAttributes("title").onElements("a")
            .allowAttributes("align", "title").onElements("img")
            .allowAttributes("cite").onElements("blockquote")
            .allowAttributes("span", "width").onElements("col")
            .allowAttributes("span", "width").onElements("colgroup")
            .allowAttributes("start", "type").onElements("ol")
            .allowAttributes("cite").onElements("q")
            .allowAttributes("summary", "width").onElements("table")
            .allowAttributes("abbr", "axis", "colspan", "rowspan", "width").onElements("td")
            .allowAttributes("abbr", "axis", "colspan", "rowspan", "scope", "width").onElements("th")
            .allowAttributes("type").onElements("ul")
            .allowAttributes("src", "href").matching(nonEmptyAttribute).onElements("a", "img")
            .allowAttributes("target").matching(false, "_blank", "_self", "_parent", "_top")
            .onElements("a")
            .allowUrlProtocols("ftp");

        // The resulting factory is stored in a field and reused by every later cleanHtml call.
        return htmlPolicyBuilder.toFactory();
    }

}
