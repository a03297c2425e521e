/*
 * Serves the device configuration over HTTP: getDevices optionally reloads the configuration,
 * reads the DeviceConfiguration from ConfigurationBusinessService and puts it in the model for the
 * view built by the base class's createMarshallingView. Whether a reload happens depends on the
 * dev-mode flag of the per-thread request context, so that context must be set for the request
 * thread before the handler runs. A second public method marshals the same object to an XML string
 * itself and stores it under the same model key, replacing any object already placed there.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.business.service.ConfigurationBusinessService;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.configuration.DeviceConfiguration;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.View;

/**
 * Controller for {@link DeviceConfiguration} entity
 */
@Controller(value = "configurationController")
public class ConfigurationController extends AbstractBaseController {

    /**
     * Source of the device configuration and of reloads; set once in the constructor and shared by
     * every request this controller serves.
     */
    private final ConfigurationBusinessService configurationBusinessService;

    @Autowired
    public ConfigurationController(
            @Qualifier("configurationBusinessService") ConfigurationBusinessService configurationBusinessService,
            @Qualifier("jax2BContext") Marshaller marshaller, ApplicationConfiguration pApplicationConfiguration) {
        // The marshaller and application configuration are handed to the base class, which holds
        // them; getMarshaller below reads the marshaller back from there.
        super(marshaller, pApplicationConfiguration);
        this.configurationBusinessService = configurationBusinessService;
    }

    /**
     * Retrieves all the devices
     * 
     * @param pModelMap
     *            model map
     * @return a {@link View} for a {@link DeviceConfiguration}
     * @throws BackbaseConfigurationException
     */
    @RequestMapping(value = "/configuration/devices", method = RequestMethod.GET)
    public View getDevices(ModelMap pModelMap) throws BackbaseConfigurationException {
        // reload the configuration when running in dev mode
        if (ThreadLocalRequestContext.getContext().isDevMode()) {
            // Reloading before the read lets a dev-mode request see configuration changes without
            // a restart; outside dev mode the already loaded configuration is returned.
            configurationBusinessService.reloadConfiguration();
        }
        DeviceConfiguration deviceConfiguration = configurationBusinessService.getDeviceConfiguration();
        pModelMap.addAttribute("deviceConfiguration", deviceConfiguration);
        return createMarshallingView();
    }

    /**
     * Marshals the device configuration to XML and puts it in the model map.
     * 
     * @param pModelMap
     * @param deviceConfiguration
     */
    public void convertDeviceConfigToXMLAndAddToModelMap(ModelMap pModelMap, DeviceConfiguration deviceConfiguration) {
        // convert deviceConfiguration domain object to XML content
        try {
            StringWriter writer = new StringWriter();
            // The XML is written into an in-memory StringWriter through a StreamResult, so the
            // whole document is held as one String before it enters the model.
            getMarshaller().marshal(deviceConfiguration, new StreamResult(writer));
            pModelMap.put("deviceConfiguration", writer.toString());
        } catch (IOException ex) {
            // The IOException from the marshaller is wrapped in an unchecked
            // FoundationRuntimeException with the cause kept, so the method needs no throws
            // clause.
            throw new FoundationRuntimeException("Error Marshalling DeviceConfiguration to XML content!:", ex);
        }
    }

}
