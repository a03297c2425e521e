/*
 * Bundles one uploaded multipart file with the name and target path to store it under and the raw
 * request parameters. The repository id is read from those parameters once, in the constructor.
 */
package com.galdalor.portal.contentservices.content.domain;

import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public class FileToUpload {

    private final MultipartFile file;
    private final String repositoryId;
    private final String name;
    private final String targetPath;
    private final Map<String, String> requestParameters;

    public FileToUpload(MultipartFile file, String name, String targetPath, Map<String, String> requestParameters) {
        this.file = file;
        // Uses the "repositoryId" parameter and falls back to "contentRepository" only when that
        // key is absent. A null parameter map throws NullPointerException here.
        repositoryId = requestParameters.getOrDefault("repositoryId", "contentRepository");
        this.name = name;
        this.targetPath = targetPath;
        this.requestParameters = requestParameters;
    }

    public MultipartFile getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public Map<String, String> getRequestParameters() {
        return requestParameters;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

}
