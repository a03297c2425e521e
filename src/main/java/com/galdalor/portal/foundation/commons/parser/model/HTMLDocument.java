/*
 * Holds a parsed HTML page as a plain data container: doctype, html tag attributes, resources
 * found in the head, the HTMLBody and the definition file path. The head resource list starts
 * empty, while the body, doctype and attribute map stay null until set.
 */
package com.galdalor.portal.foundation.commons.parser.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The HTMLDocument POJO structure holding an HTML file.
 *
 */
public class HTMLDocument implements Serializable {

    private static final long serialVersionUID = -8764321996347653775L;

    /**
     * setResources replaces this list outright, so passing null makes getResources return null.
     */
    private List<Content> headResources = new ArrayList<Content>();

    private Map<String, String> htmlAttributes;

    private HTMLBody body;

    private String relativePathToDefinitionFile;

    private String docType;

    public String getDocType() {
        return this.docType;
    }

    public void setDocType(final String pDocType) {
        this.docType = pDocType;
    }

    public List<Content> getResources() {
        return this.headResources;
    }

    public void setResources(final List<Content> resources) {
        this.headResources = resources;
    }

    public HTMLBody getBody() {
        return this.body;
    }

    public void setBody(final HTMLBody pBody) {
        this.body = pBody;
    }

    public String getRelativePathToDefinitionFile() {
        return this.relativePathToDefinitionFile;
    }

    public void setRelativePathToDefinitionFile(final String pRelativePathToDefinitionFile) {
        this.relativePathToDefinitionFile = pRelativePathToDefinitionFile;
    }

    public Map<String, String> getHtmlAttributes() {
        return this.htmlAttributes;
    }

    public void setHtmlAttributes(final Map<String, String> pHtmlAttributes) {
        this.htmlAttributes = pHtmlAttributes;
    }

    public boolean isStatic() {
        // Always false, unlike DynamicContent, whose flag can be set.
        return false;
    }

}
