/*
 * An import step: startImport takes the processed items and returns a list, and getErrors returns
 * a set of error strings.
 */
package com.galdalor.portal.contentservices.business.importer;

import java.util.List;
import java.util.Set;

public interface ImportStage {

    List<String> startImport(final List<String> processedItems);

    Set<String> getErrors();
}
