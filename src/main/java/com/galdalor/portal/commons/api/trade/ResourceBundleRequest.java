/*
 * Wraps an ordered list of file and folder paths as an XML root element.
 */
package com.galdalor.portal.commons.api.trade;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class ResourceBundleRequest {

    /**
     * JAXB picks FilePath or FolderPath for each child by its element name, file or folder.
     */
    @XmlElementRefs( {
        @XmlElementRef(type = FilePath.class ),
        @XmlElementRef(type = FolderPath.class )})
    private List<AbstractPath> paths;

    public ResourceBundleRequest() {
        paths = new ArrayList<AbstractPath>();
    }

    /**
     * Stores the caller's list itself, so addPath also changes it; with null, addPath throws.
     */
    public ResourceBundleRequest(List<AbstractPath> pPaths) {
        paths = pPaths;
    }

    public List<AbstractPath> getPaths() {
        return paths;
    }

    public void setPaths(List<AbstractPath> pPaths) {
        paths = pPaths;
    }

    public void addPath(AbstractPath path) {
        paths.add(path);
    }

}
