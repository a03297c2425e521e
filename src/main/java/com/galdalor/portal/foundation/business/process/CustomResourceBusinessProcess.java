package com.galdalor.portal.foundation.business.process;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resource upload of the portal manager.
 */
public interface CustomResourceBusinessProcess {

    /**
     * Stores an uploaded resource.
     *
     * @param fileName the name of the uploaded file
     * @param fileData the content of the uploaded file
     * @return where the resource was stored
     * @throws IOException when the resource cannot be stored
     */
    String handleResourceUpload(String fileName, InputStream fileData) throws IOException;
}
