/*
 * Binds the properties under contentservices.cmis to plain strings: validators, a generated
 * content folder, and a nested upload block whose max size stays unparsed text.
 */
package com.galdalor.portal.contentservices.configuration;

import com.galdalor.buildingblocks.context.ContextScoped;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ContextScoped
@ConfigurationProperties(prefix = "contentservices.cmis")
public class CmisConfiguration {
    private String validators;
    private String generatedContentFolder;
    /**
     * Created up front so getUpload returns a usable object even when no upload properties are
     * set; nested properties under contentservices.cmis.upload bind into it.
     */
    private UploadProperty upload = new UploadProperty();

    public String getValidators() {
        return validators;
    }

    public void setValidators(String validators) {
        this.validators = validators;
    }

    public String getGeneratedContentFolder() {
        return generatedContentFolder;
    }

    public void setGeneratedContentFolder(String generatedContentFolder) {
        this.generatedContentFolder = generatedContentFolder;
    }

    public UploadProperty getUpload() {
        return upload;
    }

    public void setUpload(UploadProperty upload) {
        this.upload = upload;
    }

    /**
     * Upload configuration.
     */
    public static class UploadProperty {
        /**
         * Kept as raw text; no number or unit parsing happens in this class.
         */
        private String maxSize;

        public String getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(String maxSize) {
            this.maxSize = maxSize;
        }
    }
}
