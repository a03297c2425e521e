/*
 * Serves a named Closure template as compiled JavaScript over HTTP GET, and answers HEAD with only
 * its modification time. Both methods fetch template content and a last-modified time through
 * TemplateBusinessService and compare that time with the client's If-Modified-Since value to
 * return 304 early. The GET path compiles the template source with a Soy file set built from a
 * fresh Guice injector, and both paths write Last-Modified through one shared, GMT-based
 * formatter.
 */
package com.galdalor.portal.foundation.presentation.renderer.closure;

import com.galdalor.portal.foundation.business.service.TemplateBusinessService;
import com.galdalor.portal.foundation.business.service.TemplateInformationHolder;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.presentation.exceptions.TemplateNotFoundException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.SoyModule;
import com.google.template.soy.jssrc.SoyJsSrcOptions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ClosureTemplateHelper {

    @Autowired
    private TemplateBusinessService templateBusinessService;

    /**
     * SimpleDateFormat keeps mutable state, so the one instance here is only used inside the
     * synchronized block in formatDate.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    public ClosureTemplateHelper() {
        // HTTP date headers are expressed in GMT.
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        dateFormat.setTimeZone(gmt);
    }

    private String formatDate(long time) {
        // Locks the formatter so concurrent requests cannot corrupt each other's formatted header
        // value.
        synchronized (dateFormat) {
            return dateFormat.format(time);
        }
    }

    /**
     * Any ifModifiedSince below the template's time, such as a negative value, leads on to
     * compiling. With a time of 1000 and an If-Modified-Since of 1000, this method returns 304.
     */
    public ResponseEntity<String> handleGetRequest(String name, long ifModifiedSince) throws  IOException,
            ItemNotFoundException, TemplateNotFoundException {
        try {
            TemplateInformationHolder templateInformation =
                    templateBusinessService.getTemplateInformationAnonymously(name);
            long lastModified = templateInformation.getLastModified();
            if (ifModifiedSince >= lastModified) {
                return new ResponseEntity<>(HttpStatus.NOT_MODIFIED);
            }
            // A new injector and builder are made on each call, so nothing compiled is kept
            // between requests.
            Injector injector = Guice.createInjector(new SoyModule(), new FoundationClosureModule());
            SoyFileSet.Builder builder = injector.getInstance(SoyFileSet.Builder.class);
            builder.add(templateInformation.getContent(), templateInformation.getPath());
            // Only one source was added to the builder, so the first entry of the compiled list is
            // that template's JavaScript.
            String compiledTemplate = builder.build().compileToJsSrc(new SoyJsSrcOptions(), null).get(0);

            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add(HttpHeaders.LAST_MODIFIED, formatDate(lastModified));
            httpHeaders.add(HttpHeaders.CONTENT_TYPE, "text/javascript");

            return new ResponseEntity<>(compiledTemplate, httpHeaders, HttpStatus.OK);
        } catch (FileNotFoundException e) {
            throw new TemplateNotFoundException(
                    "Closure template for " + name + " can't be found.", e);
        }
    }

    public ResponseEntity<String> handleHeadRequest(String name, long ifModifiedSince) throws IOException,
            ItemNotFoundException, TemplateNotFoundException {
        try {
            TemplateInformationHolder templateInformation =
                    templateBusinessService.getTemplateInformationAnonymously(name);
            long lastModified = templateInformation.getLastModified();
            // Uses a strict comparison: with a time of 1000 and an If-Modified-Since of 1000, HEAD
            // still answers 200.
            if (ifModifiedSince > lastModified) {
                return new ResponseEntity<>(HttpStatus.NOT_MODIFIED);
            }
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add(HttpHeaders.LAST_MODIFIED, formatDate(lastModified));
            return new ResponseEntity<>(httpHeaders, HttpStatus.OK);
        } catch (FileNotFoundException e) {
            throw new TemplateNotFoundException(
                    "Closure template for " + name + " can't be found.", e);
        }
    }
}
