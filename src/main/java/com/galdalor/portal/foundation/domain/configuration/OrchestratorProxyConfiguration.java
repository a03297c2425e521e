/*
 * Exposes the proxy settings under the foundation.orchestrator.proxy key prefix as the Spring
 * component orchestratorProxyConfiguration.
 */
package com.galdalor.portal.foundation.domain.configuration;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component("orchestratorProxyConfiguration")
public class OrchestratorProxyConfiguration extends ProxyConfiguration implements InitializingBean {

    public OrchestratorProxyConfiguration() {
        super("orchestrator");
    }

}
