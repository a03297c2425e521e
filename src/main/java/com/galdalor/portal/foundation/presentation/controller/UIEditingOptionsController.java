/*
 * Serves the global UI-editing options as a JavaScript resource: a GET on the mapped static path
 * returns whatever string the business service's getFileContents yields, labelled as UTF-8
 * JavaScript, with status 200.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.foundation.business.service.UiEditingOptionsBusinessService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Registered under the explicit bean name uieditingOptionsController rather than a name derived
 * from the class.
 */
@Controller("uieditingOptionsController")
public class UIEditingOptionsController {
    private final UiEditingOptionsBusinessService uiEditingOptionsBusinessService;
    
    @Autowired
    public UIEditingOptionsController(UiEditingOptionsBusinessService pUiEditingOptionsBusinessService) {
    	// The service is the only state the controller holds; it is set once at construction and
    	// never reassigned.
    	this.uiEditingOptionsBusinessService = pUiEditingOptionsBusinessService;
   }

    /**
     * Return the global UI-Editing options
     *
     * @return the global ui-editing options
     * @throws IOException exception
     */
    @RequestMapping(value="/static/conf/uiEditingOptions.js", method= RequestMethod.GET)
    public ResponseEntity<String> getUiEditingOptions() throws IOException {
        final HttpHeaders responseHeaders = new HttpHeaders();
        // The charset parameter tells the browser to decode the returned text as UTF-8 when it
        // loads the response as a script.
        responseHeaders.setContentType(MediaType.parseMediaType("application/x-javascript;charset=utf-8"));
        return new ResponseEntity<String>(uiEditingOptionsBusinessService.getFileContents(), responseHeaders, HttpStatus.OK);
    }
}
