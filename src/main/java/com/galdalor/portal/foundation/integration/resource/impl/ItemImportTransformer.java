/*
 * Prepares an imported item for storage: a visitor checks and fills in per-type file properties
 * (source, config, thumbnail, template bundle), then a second pass rewrites every remaining
 * $(itemRoot) reference in the item's properties. transform sets importRootLocation before either
 * step, because both expand paths against it. The visitor callbacks declare no checked exceptions,
 * so failures travel as the private TransformationException, which transform turns into
 * InvalidImportBundleException. HTML sources and configs are parsed and then rewritten in place
 * inside the bundle with $(itemRoot) expanded. Defaults for absent properties are used only when
 * useDefaults is true.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.JsonValidationException;
import com.galdalor.portal.foundation.commons.json.validator.JsonValidator;
import com.galdalor.portal.foundation.commons.parser.HTMLParser;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.VisitorAdapter;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.resource.ImportBundle;
import com.galdalor.portal.foundation.integration.resource.InvalidImportBundleException;
import com.galdalor.portal.foundation.integration.resource.ItemResourceRoots;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * importRootLocation is overwritten by every transform call and read by the helpers, so one
 * instance works on one item at a time.
 */
class ItemImportTransformer extends VisitorAdapter {

    /**
     * Defaults use the $(itemRoot) placeholder: stripItemRoot turns it into a bundle-relative
     * name, expandItemRoot into the served location.
     */
    private static final String DEFAULT_THUMBNAIL = "$(itemRoot)/icon.png";
    private static final String DEFAULT_WIDGET_SRC = "$(itemRoot)/index.html";
    private static final String DEFAULT_WIDGET_TEMPLATE = "Standard_Widget";
    private static final String DEFAULT_CONTAINER_CONFIG = "$(itemRoot)/config.xml";
    private static final String DEFAULT_CONTAINER_TEMPLATE_NAME = "Closure_Template";
    private static final String DEFAULT_CONTENTTYPE_SRC = "$(itemRoot)/typedef.json";
    /**
     * Any path containing this, even inside a name such as "a..b", is rejected.
     */
    private static final String TOP_DIR = "..";

    private String importRootLocation;
    private ImportBundle bundle;
    private final HTMLParser htmlParser;
    private final JsonValidator schemaValidator;
    /**
     * When false, getItemPropertyOrDefault returns null for absent properties, so the matching
     * setter does nothing.
     */
    private boolean useDefaults;

    public ItemImportTransformer(ImportBundle bundle, HTMLParser pHtmlParser, JsonValidator pSchemaValidator, boolean useDefaults) {
        this.bundle = bundle;
        this.htmlParser = pHtmlParser;
        this.schemaValidator = pSchemaValidator;
        this.useDefaults = useDefaults;
    }

    /**
     * Order matters: the root must be set before visiting, since the visit callbacks and the final
     * pass both call expandItemRoot.
     */
    public void transform(Item item) throws InvalidImportBundleException {
        importRootLocation = ItemResourceRoots.getItemRootPath(item);
        try {
            item.visit(this);
            // Runs after the visit, so it also covers properties the visitor does not handle;
            // values the visitor already expanded no longer contain $(itemRoot).
            expandAllItemRootsAndVerifyResources(item);
        } catch (TransformationException e) {
            // Only TransformationException is converted; other runtime exceptions pass through
            // unchanged.
            throw new InvalidImportBundleException(e.getMessage(), e);
        }
    }

    @Override
    public void visitWidget(Widget widget) {
        setSourceFile(widget, DEFAULT_WIDGET_SRC);
        setThumbnailUrl(widget);
        setTemplate(widget, DEFAULT_WIDGET_TEMPLATE);
        // The chrome default is applied whether or not useDefaults is set.
        if (widget.getWidgetChrome() == null) {
            widget.setWidgetChrome("$(contextRoot)/static/backbase.com.2012.aurora/html/chromes/widget_none.html");
        }
    }

    @Override
    public void visitContainer(Container container) {
        setConfigFile(container);
        setThumbnailUrl(container);
        setTemplate(container, DEFAULT_CONTAINER_TEMPLATE_NAME);
    }

    @Override
    public void visitTemplate(Template template) {
        setTemplateFile(template);
    }

    @Override
    public void visitContentType(ContentType contentType) {
        setSourceFile(contentType, DEFAULT_CONTENTTYPE_SRC);
        setThumbnailUrl(contentType);
    }

    @Override
    public void visitPage(Page page) {
        setThumbnailUrl(page);
        // Every visited page is marked manageable, regardless of useDefaults.
        page.setManageable(Boolean.TRUE);
    }

    public String getImportRootLocation() {
        return importRootLocation;
    }

    private void setConfigFile(Container container) {
        // There is no default config, so a container without one is left untouched even when
        // useDefaults is true.
        String configFileToSet = getItemPropertyOrDefault(container, "config", null);
        if (configFileToSet == null) {
            return;
        }
        String fileType = ItemType.CONTAINER.getItemTypeName() + " config";
        validateFileToSet(fileType, configFileToSet);

        // stripItemRoot keeps the slash after the placeholder, e.g. "$(itemRoot)/config.xml"
        // becomes "/config.xml".
        File sourceFile = bundle.getResource(stripItemRoot(configFileToSet));
        // The config is checked with the HTML parser and rewritten like an HTML source.
        validateHtml(fileType, configFileToSet, sourceFile);

        container.setProperty(new PropertyDefinition("config", new StringPropertyValue(expandItemRoot(configFileToSet))));
    }

    private void setSourceFile(Item item, String defaultSrc) {
        String sourceFileToSet = getItemPropertyOrDefault(item, "src", defaultSrc);
        if (sourceFileToSet == null) {
            return;
        }
        String fileType = item.getItemType().getItemTypeName() + " source";
        validateFileToSet(fileType, sourceFileToSet);

        File sourceFile = bundle.getResource(stripItemRoot(sourceFileToSet));
        // The extension picks the check: .html is parsed and rewritten, .json is schema-validated
        // under the item's name, anything else is only path-checked.
        if ("html".equals(FilenameUtils.getExtension(sourceFile.getName()))) {
            validateHtml(fileType, sourceFileToSet, sourceFile);
        } else if ("json".equals(FilenameUtils.getExtension(sourceFile.getName()))) {
            validateJson(item, sourceFile);
        }
        // With importRootLocation "widgets/foo", "$(itemRoot)/index.html" is stored as
        // "$(contextRoot)/widgets/foo/index.html".
        item.setSourceProperty(expandItemRoot(sourceFileToSet));
    }

    /**
     * The path shape is checked before bundle membership, so an invalid path reports as invalid,
     * not as missing.
     */
    private void validateFileToSet(String fileType, String fileToSet) {
        if (isPathNotValid(fileToSet)) {
            throw new TransformationException(getInvalidPathMessage(fileType, fileToSet));
        }
        if (isFileMissingFromBundle(fileToSet)) {
            throw new TransformationException(getFileMissingMessage(fileType, fileToSet));
        }
    }

    private boolean isPathNotValid(String fileToSet) {
        // A valid path starts with one of the two placeholders and has no "..": "/static/x.png"
        // and "$(contextRoot)/../x" both fail.
        return (!fileToSet.startsWith("$(itemRoot)") && !fileToSet.startsWith("$(contextRoot)")) || fileToSet.contains(TOP_DIR);
    }

    private boolean isFileMissingFromBundle(String fileToSet) {
        // Only $(itemRoot) paths must be in the bundle; $(contextRoot) paths point outside it and
        // always pass.
        return fileToSet.startsWith("$(itemRoot)") && !bundle.containsResource(stripItemRoot(fileToSet));
    }

    private String getFileInvalidMessage(String fileType, String fileToSet, String message) {
        return String.format("%s file %s is invalid: %s", fileType, fileToSet, message);
    }

    private String getInvalidPathMessage(String fileType, String fileToSet) {
        return String.format("%s file path is invalid (%s)", fileType, fileToSet);
    }

    private String getFileMissingMessage(String fileType, String fileToSet) {
        return String.format("%s file %s is missing", fileType, fileToSet);
    }

    private void validateJson(Item item, File sourceFile) {
        try {
            schemaValidator.validateSchema(item.getName(), new FileInputStream(sourceFile));
        } catch (FileNotFoundException e) { // checked before, so ignore
        } catch (JsonValidationException e) {
            throw new TransformationException(e.getMessage(), e);
        }
    }

    private void validateHtml(String fileType, String sourceFileToSet, File sourceFile) {
        try {
            // Parsing comes first so malformed markup throws before the file is rewritten; the
            // whole content is then written back with $(itemRoot) expanded, so references inside
            // the file point at the served location.
            htmlParser.processDocument(new FileReader(sourceFile));
            String fileContent = FileUtils.readFileToString(sourceFile, "UTF-8");
            FileUtils.write(sourceFile, expandItemRoot(fileContent), "UTF-8");
        } catch (IOException e) { // checked before, so ignore
        } catch (XMLStreamException e) {
            throw new TransformationException(getFileInvalidMessage(fileType, sourceFileToSet, e.getMessage()));
        }
    }

    /**
     * Only the default thumbnail is written back, and only if the bundle has it; a missing default
     * is not an error and leaves no thumbnail, while a custom path is validated but left unchanged
     * here.
     */
    private void setThumbnailUrl(Item item) {
        String thumbnailUrlToSet = getItemPropertyOrDefault(item, "thumbnailUrl", DEFAULT_THUMBNAIL);

        if (thumbnailUrlToSet == null) {
            return;
        }

        String fileType = item.getItemType().getItemTypeName() + " thumbnail";

        if (isPathNotValid(thumbnailUrlToSet)) {
            throw new TransformationException(getInvalidPathMessage(fileType, thumbnailUrlToSet));
        }

        if (!DEFAULT_THUMBNAIL.equals(thumbnailUrlToSet) && isFileMissingFromBundle(thumbnailUrlToSet)) {
            throw new TransformationException(getFileMissingMessage(fileType, thumbnailUrlToSet));
        }

        if (DEFAULT_THUMBNAIL.equals(thumbnailUrlToSet) && bundle.containsResource(stripItemRoot(thumbnailUrlToSet))) {
            item.setThumbnailUrl(expandItemRoot(thumbnailUrlToSet));
        }
    }

    private void setTemplate(Item item, String defaultTemplate) {
        // An existing TemplateName is kept; the default is added only when useDefaults is true.
        if (useDefaults == true && !item.hasProperty("TemplateName")) {
            item.setProperty(new PropertyDefinition("TemplateName", new StringPropertyValue(defaultTemplate)));
        }
    }

    private void setTemplateFile(Item item) {
        // The default is the bare placeholder, meaning the item's own directory; unlike the other
        // setters, nothing checks that it exists in the bundle.
        String templateToSet = getItemPropertyOrDefault(item, "BundleName", "$(itemRoot)");

        if (templateToSet == null) {
            return;
        }

        if (isPathNotValid(templateToSet)) {
            String fileType = item.getItemType().getItemTypeName() + " template";
            throw new TransformationException(getInvalidPathMessage(fileType, templateToSet));
        }

        // With importRootLocation "static/themes/t", "$(itemRoot)" expands to
        // "$(contextRoot)/static/themes/t" and becomes "themes/t"; paths outside /static/ keep
        // their prefix.
        String propertyValue = expandItemRoot(templateToSet).replaceFirst("^" + Pattern.quote("$(contextRoot)") + "/static/", "");
        item.setProperty(new PropertyDefinition("BundleName", new StringPropertyValue(propertyValue)));
    }

    private String getItemPropertyOrDefault(Item item, String propertyName, String defaultValue) {
        String propertyValue = (String) item.getProperty(propertyName, null);
        // An empty string is not null, so it is kept rather than replaced by the default.
        if (useDefaults == true && propertyValue == null) {
            propertyValue = defaultValue;
        }
        return propertyValue;
    }

    private static String replaceItemRoot(String template, String replacement) {
        // Null, empty or whitespace-only input yields "".
        if (StringUtils.isBlank(template)) {
            return "";
        }
        // Replaces every occurrence; quote and quoteReplacement stop the "$", "(" and ")" in the
        // placeholder and in "$(contextRoot)" being read as regex syntax or group references. The
        // optional slash after the placeholder is put back as it was.
        return template.replaceAll(Pattern.quote("$(itemRoot)") + "(/?)", Matcher.quoteReplacement(replacement) + "$1");
    }

    private static String stripItemRoot(String original) {
        return replaceItemRoot(original, "");
    }

    private String expandItemRoot(String relativeLocation) {
        return replaceItemRoot(relativeLocation, "$(contextRoot)/" + importRootLocation);
    }

    /**
     * Replaces each property holding $(itemRoot) with a new string-valued definition through
     * entry.setValue, so the map is updated while it is iterated; only label and view hint are
     * copied over.
     */
    private void expandAllItemRootsAndVerifyResources(Item item) {
        for (Map.Entry<String, PropertyDefinition> entry : item.getPropertyDefinitions().entrySet()) {
            PropertyDefinition propertyDefinition = entry.getValue();
            BasePropertyValue propertyValue = propertyDefinition.getValue();
            String internalValue = propertyValue.getInternalValue();

            if (StringUtils.isBlank(internalValue)) {
                continue;
            }

            String fileType = item.getItemType().getItemTypeName() + " resource";

            // Checked on every non-blank value, not only path-like ones.
            if (internalValue.contains(TOP_DIR)) {
                throw new TransformationException(getInvalidPathMessage(fileType, internalValue));
            }

            if (internalValue.contains("$(itemRoot)")) {
                // isFileMissingFromBundle checks only values that start with the placeholder; one
                // that merely contains it is expanded without a bundle check.
                if (isFileMissingFromBundle(internalValue)) {
                    throw new TransformationException(getFileMissingMessage(fileType, internalValue));
                }
                PropertyDefinition newPropertyDefinition = new PropertyDefinition(entry.getKey(), new StringPropertyValue(expandItemRoot(internalValue)));
                newPropertyDefinition.setLabel(propertyDefinition.getLabel());
                newPropertyDefinition.setViewHint(propertyDefinition.getViewHint());
                entry.setValue(newPropertyDefinition);
            }
        }
    }

    /**
     * Unchecked so it can leave visitor callbacks, whose signatures declare no checked exceptions.
     */
    private static class TransformationException extends FoundationRuntimeException {
        private static final long serialVersionUID = -8489967712296636265L;

        public TransformationException(String message) {
            super(message);
        }

        public TransformationException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }
}
