/*
 * Declares one method that returns file contents as a string and may throw IOException.
 */
package com.galdalor.portal.foundation.business.service;

import java.io.IOException;

public interface UiEditingOptionsBusinessService {

    String getFileContents() throws IOException;

}
