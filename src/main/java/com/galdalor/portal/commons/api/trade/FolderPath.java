/*
 * Marks a path as a folder: it binds to an XML element named folder and isFolder returns true.
 */
package com.galdalor.portal.commons.api.trade;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "folder")
public class FolderPath extends AbstractPath {

    public FolderPath() {}

    public FolderPath(String path) {
        super(path);
    }

    @Override
    public boolean isFolder() {
        return true;
    }
}
