/*
 * Returns the UI editing options file as a UTF-8 string. The location comes from the
 * "manager.uieditingoptions.location" setting, read as a file-system path. When that setting is
 * absent, a file on the classpath is used instead. Spring supplies the resource loader through
 * ResourceLoaderAware, and it must be set before getFileContents is called.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.business.service.UiEditingOptionsBusinessService;
import com.galdalor.portal.manager.versioning.ErrorLogEvents;
import com.galdalor.portal.manager.versioning.LoggerFactory;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

@Service("uiEditingOptionsBusinessService")
public class UiEditingOptionsBusinessServiceImpl implements UiEditingOptionsBusinessService, ResourceLoaderAware {

	private static final StrictLogger LOGGER = LoggerFactory.PM
			.logger(UiEditingOptionsBusinessServiceImpl.class);
	private static final String MANAGER_UIEDITINGOPTIONS_LOCATION = "manager.uieditingoptions.location";
	private static final String DEFAULT_CLASSPATH_LOCATION = "classpath:conf/uiEditingOptions.js";
	private static final String FILE_PATH_PREFIX = "file:";
	private final BackbaseConfiguration backbaseConfiguration;
	/**
	 * This field is not final because Spring injects it after construction, through
	 * setResourceLoader.
	 */
	private ResourceLoader resourceLoader;

	@Autowired
	public UiEditingOptionsBusinessServiceImpl(final BackbaseConfiguration backbaseConfiguration) {
		super();
		this.backbaseConfiguration = backbaseConfiguration;
	}

	@Override
	public String getFileContents() throws IOException {
		String fileLocation = backbaseConfiguration.getString(MANAGER_UIEDITINGOPTIONS_LOCATION);
		if (fileLocation == null) {
			LOGGER.debug("Property {} not defined, defaulting to classpath", MANAGER_UIEDITINGOPTIONS_LOCATION);
			fileLocation = DEFAULT_CLASSPATH_LOCATION;
		} else {
			// A configured value such as "/etc/portal/uiEditingOptions.js" becomes
			// "file:/etc/portal/uiEditingOptions.js", so the loader reads from disk instead of the
			// classpath.
			fileLocation = FILE_PATH_PREFIX + fileLocation;
			LOGGER.debug("Property {} defined, loading from: {}", MANAGER_UIEDITINGOPTIONS_LOCATION, fileLocation);
		}

		// load from resource
		Resource resource = resourceLoader.getResource(fileLocation);

		// return as String
		try {
			// A read failure is logged together with the location and then rethrown unchanged to
			// the caller.
			return IOUtils.toString(resource.getInputStream(), "UTF-8");
		} catch (IOException e) {
			LOGGER.error(ErrorLogEvents.UI_EDITING_OPTS_READERROR, new Object[] { fileLocation, e });
			throw e;
		}
	}

	/**
	 * @see org.springframework.context.ResourceLoaderAware#setResourceLoader(org.springframework.core.io.ResourceLoader)
	 */
	@Override
	public void setResourceLoader(ResourceLoader pResourceLoader) {
		this.resourceLoader = pResourceLoader;
	}
}
