/*
 * Sorts files oldest first by modification time; the comparator keeps no state, so one instance
 * can be reused and serialized.
 */
package com.galdalor.portal.orchestrator.integration.util;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * File Last Modified comparator. Compares two Files and returns ascending order results.
 */
public class FileLastModifiedComparator implements Comparator<File>, Serializable {

    private static final int SMALLER = -1;
    private static final int EQUAL = 0;
    private static final int LARGER = 1;

    @Override
    public int compare(final File firstFile, final File secondFile) {
        int compared;
        // A missing file reports lastModified 0 and sorts first; comparing explicitly avoids
        // overflow from casting a long difference to int.
        if (firstFile.lastModified() < secondFile.lastModified()) {
            compared = SMALLER;
        } else if (firstFile.lastModified() > secondFile.lastModified()) {
            compared = LARGER;
        } else {
            compared = EQUAL;
        }
        return compared;
    }
}
