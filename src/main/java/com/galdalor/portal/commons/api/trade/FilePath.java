/*
 * Marks a path as a file: it binds to an XML element named file and isFolder returns false.
 */
package com.galdalor.portal.commons.api.trade;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "file")
public class FilePath extends AbstractPath {

    public FilePath() {}

    public FilePath(String path) {
        super(path);
    }

    @Override
    public boolean isFolder() {
        return false;
    }
}
