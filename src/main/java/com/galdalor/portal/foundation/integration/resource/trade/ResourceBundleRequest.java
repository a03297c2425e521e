/*
 * JAXB-bound request listing the files and folders of a resource bundle. Each entry is written as
 * a file or folder element according to its AbstractPath subclass.
 */
package com.galdalor.portal.foundation.integration.resource.trade;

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
     * XmlAccessType.NONE binds only this annotated field. When unmarshalling, the element name
     * decides whether a FilePath or a FolderPath is created.
     */
    @XmlElementRefs(value = {@XmlElementRef(type = FilePath.class),
    @XmlElementRef(type = FolderPath.class)})
    private List<AbstractPath> paths;

    public ResourceBundleRequest() {
        this.paths = new ArrayList<AbstractPath>();
    }

    public ResourceBundleRequest(List<AbstractPath> pPaths) {
        this.paths = pPaths;
    }

    public List<AbstractPath> getPaths() {
        return paths;
    }

    public void setPaths(List<AbstractPath> pPaths) {
        this.paths = pPaths;
    }

    /**
     * Appends to whatever list is held, so any list passed in through the constructor or the
     * setter must accept additions.
     */
    public void addPath(AbstractPath path) {
        paths.add(path);
    }

}
