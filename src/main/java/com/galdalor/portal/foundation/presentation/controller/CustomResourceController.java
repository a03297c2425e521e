/*
 * Takes multipart uploads at two admin endpoints. The first is a named resource handed to
 * ResourceWriter. The second is an item resource whose input stream and original file name go to
 * CustomResourceBusinessProcess. Each returns its collaborator's string as the response body with
 * status 200.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.CustomResourceBusinessProcess;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class CustomResourceController {
	private static final StrictLogger LOGGER = LoggerFactory.PM.logger(CustomResourceController.class);

	private static final String RESOURCE_URL = "bb-admin-api/resources";

	private final ResourceWriter resourceWriter;

	private final CustomResourceBusinessProcess customResourceBusinessProcess;

	@Autowired
	public CustomResourceController(@Qualifier("resourceWriter") ResourceWriter pResourceWriter, CustomResourceBusinessProcess customResourceBusinessProcess) {
		this.resourceWriter = pResourceWriter;
		this.customResourceBusinessProcess = customResourceBusinessProcess;
	}

	/**
	 * file is optional at binding, so a missing part reaches the method and becomes a
	 * DataException with a plain message instead of a binding error. The name parameter stays
	 * required and is passed to handleFile unchanged.
	 */
	@RequestMapping(value = RESOURCE_URL, method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public String uploadResource(
			@RequestParam(value = "file", required = false) MultipartFile file,
			@RequestParam("name") String fileName) throws ResourceWriteException, DataException {
		if (file == null) {
			throw new DataException("file not specified");
		}
		return resourceWriter.handleFile(file, fileName);
	}

	/**
	 * Here file is required, so a request without it is rejected before the method runs. The
	 * upload is stored under its original file name, not the form field name.
	 */
	@RequestMapping(value = "bb-admin-api/itemresource", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public String uploadItemResource(@RequestParam("file") MultipartFile file) throws ResourceWriteException {
		LOGGER.debug("uploadItemResource({} ({}))", file.getName(),file.getOriginalFilename());
		try {
			final InputStream inputStream = file.getInputStream();
			return customResourceBusinessProcess.handleResourceUpload(file.getOriginalFilename(), inputStream);
		} catch (IOException ioe) {
			// An IOException from opening the stream is wrapped in ResourceWriteException, which
			// keeps the cause. The message uses getName(), the form field name, rather than the
			// original file name.
			throw new ResourceWriteException("Error storing upload file [" + file.getName() + "]: " + ioe.getMessage(), ioe);
		}
	}

}
