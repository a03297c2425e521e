package com.galdalor.portal.foundation.integration.resource.transformers;

import java.io.File;

/**
 * Transformer for static resource files.
 */
public interface StaticResourceTransformer {

    /**
     * Executes some transformation on a static file
     *
     * @param staticResource File with static resources
     */
    void transform(File staticResource);

}
