/*
 * Extends Content with a dynamic element's tag attributes, child parameters and definition-file
 * path, and folds them into a string key through getCacheKey. Attributes sit in a case-insensitive
 * sorted map, so lookups ignore case and the key lists them in sorted order. Parameters map a
 * child element's local name to one attribute map per occurrence of that child.
 */
package com.galdalor.portal.foundation.commons.parser.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

public class DynamicContent extends Content {
    private static final long                          serialVersionUID           = 2910378671432927390L;

    private Map<String, String>                        attributes                 = new TreeMap<String, String>(
            String.CASE_INSENSITIVE_ORDER);

    private Map<String, List<Map<String, String>>> parameters;

    private String                                     relativePathToDefinitionFile;

    private boolean                                    isStatic                   = false;

    public String getRelativePathToDefinitionFile() {
        return this.relativePathToDefinitionFile;
    }

    public void setRelativePathToDefinitionFile(final String relativePathToDefinitionFile) {
        this.relativePathToDefinitionFile = relativePathToDefinitionFile;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(final Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getAttribute(final String attributeKey) {
        return getAttributes().get(attributeKey);
    }

    public Map<String, List<Map<String, String>>> getParameters() {

        // Created lazily, so callers get an empty map instead of null; even after
        // setParameters(null), the next call creates a fresh map.
        if (this.parameters == null) {
            this.parameters = new HashMap<String, List<Map<String, String>>>();
        }
        return this.parameters;
    }

    public void setParameters(final Map<String, List<Map<String, String>>> parameters) {

        this.parameters = parameters;
    }

    public List<Map<String, String>> getParams(final QName pQName) {
        List<Map<String, String>> params = null;
        if (getParameters() != null) {
            // Only the local part is the key, so a QName built as new QName("g:param") looks up
            // the "g:param" entry.
            params = getParameters().get(pQName.getLocalPart());
        }
        return params;
    }

    public String getParameterValue(final QName pQName, final String attributeName) {
        List<Map<String, String>> params = getParams(pQName);
        if (params != null) {
            for (Map<String, String> paramAttrs : params) {
                // Returns the value of the first occurrence whose name attribute matches
                // attributeName ignoring case, or null if nothing matches or the QName has no
                // entry.
                if (paramAttrs != null && paramAttrs.containsKey("name")
                        && paramAttrs.get("name").equalsIgnoreCase(attributeName)) {
                    return paramAttrs.get("value");
                }
            }
        }
        return null;
    }

    public String getCacheKey() {
        // A null path is treated as empty, so the hash step cannot throw.
        String file = this.relativePathToDefinitionFile != null ? this.relativePathToDefinitionFile : "";
        String hash = String.valueOf(file.intern().hashCode());
        StringBuilder sb = new StringBuilder(hash);
        // The key is the path hash followed by attribute and parameter blocks, e.g. hash 42,
        // attribute id=x and two g:param occurrences {name:a} and {name:b} give
        // 42-{id:x}-{g:param:[{name:a}{name:b}]}; parameter groups follow the parameter map's
        // iteration order.
        if (getAttributes().size() > 0) {
            sb.append("-");
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                appendParameter(sb, entry.getKey(), entry.getValue());
            }
        }
        if (getParameters().size() > 0) {
            sb.append("-");
            for (Map.Entry<String, List<Map<String, String>>> entry : parameters.entrySet()) {
                StringBuilder params = new StringBuilder("[");
                for (Map<String, String> value : entry.getValue()) {
                    for (Map.Entry<String, String> param : value.entrySet()) {
                        appendParameter(params, param.getKey(), param.getValue());
                    }
                }
                params.append("]");
                appendParameter(sb, entry.getKey(), params.toString());
            }
        }
        return sb.toString();
    }

    public boolean isStatic() {
        return this.isStatic;
    }

    public void setStatic(boolean aStatic) {
        this.isStatic = aStatic;
    }

    private void appendParameter(StringBuilder sb, String key, String value) {
        sb.append("{").append(key).append(":").append(value).append("}");
    }
}
