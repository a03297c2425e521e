/*
 * Imports a resource bundle from an input stream, optionally under an overriding bundle name, and
 * returns a set of strings.
 */
package com.galdalor.portal.contentservices.business.importer;

import java.io.InputStream;
import java.util.Set;

public interface ImportResourceBundleService {

    Set<String> importResourceBundle(InputStream inputStream);

    Set<String> importResourceBundle(InputStream inputStream, String overriddenBundleName);
}
