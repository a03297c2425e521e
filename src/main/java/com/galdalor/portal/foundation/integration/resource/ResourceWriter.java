package com.galdalor.portal.foundation.integration.resource;

import com.galdalor.commons.exceptions.DataException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * Writes uploaded files, zips and import bundles into resource storage and deletes stored
 * resources.
 */
public interface ResourceWriter {

    /**
     * Handles a zip file according to the provided parameters
     *
     * @param uploadFile   the zip to handle
     * @param paramsMap    the parameters to use while handling the zip
     *
     * @throws ResourceWriteException
     */
    void handleZip(File uploadFile, Map<String, String> paramsMap) throws ResourceWriteException;

    /**
     * Handles a file according to the provided parameters
     *
     * @param uploadedFile the file to handle
     * @param url the URL in which the file is to be handled
     * @return the result of handling the uploaded file
     * @throws ResourceWriteException
     * @throws DataException 
     */
    String handleFile(MultipartFile uploadedFile, String url) throws ResourceWriteException, DataException;

    /**
     * Writes the resource with given file name.
     * @param inputStream
     * @param fileName the file name of the (uploaded) resource
     * @throws ResourceWriteException
     * @throws DataException
     */
    void copyInputstream(InputStream inputStream, String fileName) throws ResourceWriteException, DataException;

    /**
     * Extracts widget definition (index.html) from a widget package
     *
     * @param widgetPackageFile the widget package file
     * @return the widget definition data
     * @throws ResourceWriteException
     */
    WidgetDefinitionData extractWidgetDefinitionData(File widgetPackageFile) throws ResourceWriteException;

    /**
     * Copies resources that are part of the given import bundle to the location specific by the implementation.
     * @param importBundle
     * @param clean if set to true, any existing files at this location will be removed first. If set to false,
     * the previously existing files will be retained.
     * @throws ResourceWriteException
     */
    void storeBundle(ImportBundle importBundle, boolean clean) throws ResourceWriteException;

    /**
     * Deletes Resources under path
     *
     * @param path the location
     * @throws ResourceWriteException
     */
    void deleteResources(String path) throws ResourceWriteException;
}
