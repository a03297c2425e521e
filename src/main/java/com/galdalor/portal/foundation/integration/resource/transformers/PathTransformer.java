package com.galdalor.portal.foundation.integration.resource.transformers;

/**
 * Path transformer replacing oldPath based on some logic.
 */
public interface PathTransformer {

    /**
     * Replaces some symbols with others based on some logic
     *
     * @param oldPath Path that needs substitution
     * @return Changed path
     */
    String transform(String oldPath);
}
