/*
 * Renders a widget as an iframe placeholder instead of parsed markup: the document override
 * returns null and the content override returns the iframe string, with the parser and cache
 * manager handed straight to the base widget handler.
 */
package com.galdalor.portal.foundation.presentation.handler;

import com.galdalor.portal.foundation.commons.parser.HTMLParser;
import com.galdalor.portal.foundation.commons.parser.model.HTMLDocument;
import com.galdalor.portal.foundation.domain.model.Widget;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Component
public class W3CWidgetHandler extends AbstractWidgetHandler {

    @Autowired
    public W3CWidgetHandler(@Qualifier("htmlParserForHandler") final HTMLParser pHtmlParser,
                            @Qualifier("cacheManager") final CacheManager cacheManager) {
        super(pHtmlParser, cacheManager);
    }

    @Override
    protected HTMLDocument getWidgetDocument(final Widget widget) {
        // No parsed document is produced for this widget type.
        return null;
    }

    @Override
    protected String getWidgetContent(final Widget widget) {
        // The widget name fills both the frame id and the instance id attribute, and the title is
        // HTML-escaped before insertion.
        final String iframeFormat = "<iframe id='%s_frame' data-widgetInstanceId='%s' scrolling='no' frameborder='0' title='%s'/>";
        // A widget named "w1" titled "A&B" yields id='w1_frame', data-widgetInstanceId='w1' and
        // title='A&amp;B'.
        return String.format(iframeFormat, widget.getName(), widget.getName(), HtmlUtils.htmlEscape(widget.getTitle()));
    }

}
