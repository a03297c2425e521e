/*
 * Contract for base URLs of the content and provisioning services, with their registry names.
 */
package com.galdalor.portal.commons.configuration;

public interface RegistryService {

    String SERVICE_NAME_CONTENT_SERVICES = "contentservices";

    String SERVICE_NAME_PROVISIONING = "provisioning";

    String getContentServiceUrl();

    String getProvisioningUrl();
}
