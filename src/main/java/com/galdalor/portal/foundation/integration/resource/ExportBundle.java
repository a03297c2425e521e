/*
 * Describes an export bundle by a file location and an item resource path.
 */
package com.galdalor.portal.foundation.integration.resource;

import java.io.File;

public interface ExportBundle {

    File getExportBundleLocation();

    String getItemResourcePath();

}
