package com.galdalor.portal.contentservices.rendition.engine.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.rendition.engine.RenditionEngine;
import com.galdalor.portal.contentservices.rendition.logging.LogEvents;
import com.galdalor.portal.contentservices.util.MapEntry;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RenditionDataImpl;
import org.apache.commons.io.IOUtils;
import org.imgscalr.Scalr;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Generate thumbnail rendition for an image file
 */

public class ThumbnailRenditionEngine extends RenditionEngine {
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ThumbnailRenditionEngine.class);

    private String folderImg;
    /**
     * Matched against the lowercased reader format name, so entries must stay lowercase. Shared by
     * all instances.
     */
    private static Set<String> imageFormats = new HashSet<String>() {{ add("png"); add("jpg"); add("jpeg"); add("gif"); add("bmp"); }};

    /**
     * @param kind the kind of renditions this engine produces
     */
    public ThumbnailRenditionEngine(String kind) {
        super(kind);
    }

    /**
     * Create thumbnail renditions, one per requested size. The return type includes the rendition meta-data
     * and objects holding the rendition files
     *
     * @param objectData    Object data of the object associated with the rendition
     * @param inStream      An Input Stream which is needed for reading the content object
     * @param args          additional arguments. For thumbnail engine args holds the list of thumbnail sizes
     */
    @Override
    public Map<RenditionData, OutputStream> createRenditions(ObjectData objectData, InputStream inStream, Object... args) {
        // Returns null rather than an empty map when a required argument is missing. args[0] must
        // be a List of decimal size strings. A size that is not numeric throws
        // NumberFormatException.
        if (objectData != null && inStream != null && args != null && args.length >= 1) {
            Map<RenditionData, OutputStream> renditionsMap = new HashMap<RenditionData, OutputStream>();
            List<String> renditionFormats = (List<String>) args[0];
            // The content is read once; every size decodes its own copy of it.
            byte[] content;
            try {
                content = inStream.readAllBytes();
            } catch (IOException e) {
                LOGGER.error(LogEvents.ERROR.CREATE_RENDITION_ERROR, e);
                return renditionsMap;
            }
            for (String size : renditionFormats) {
                Map.Entry<RenditionData, OutputStream> rendition = createRendition(objectData,
                        new ByteArrayInputStream(content), Integer.valueOf(size));
                if (rendition != null) {
                    // Sizes for which no rendition could be made are dropped silently, so the map
                    // may hold fewer entries than the requested sizes.
                    renditionsMap.put(rendition.getKey(), rendition.getValue());
                }
            }
            return renditionsMap;
        }
        LOGGER.debug("insufficient number of parameters.");
        return null;
    }

    /**
     * Update thumbnail renditions by creating them again. The return type includes the rendition meta-data
     * and objects holding the rendition files
     *
     * @param objectData    Object data of the object associated with the rendition
     * @param inStream      An Input Stream which is needed for reading the content object
     * @param args          additional arguments
     */
    @Override
    public Map<RenditionData, OutputStream> updateRenditions(ObjectData objectData, InputStream inStream, Object... args) {
        if (objectData != null && inStream != null) {
            // Only args[0] is forwarded. An empty or null args array throws here instead of
            // returning null.
            return createRenditions(objectData, inStream, args[0]);
        }
        LOGGER.debug("insufficient number of parameters.");
        return null;
    }

    /**
     * Creates renditions for parent object. Thumbnail engine creates no parent renditions.
     */
    @Override
    public Map<RenditionData, OutputStream> createParentRenditions(ObjectData objectData, Object... args) {
        // The returned map is immutable, so callers cannot add entries to it.
        return Collections.emptyMap();
    }

    private Map.Entry<RenditionData, OutputStream> createRendition(ObjectData objectData, InputStream inStream, Integer size) {
        try {
            // Assumes the base type id property is present; a missing property throws
            // NullPointerException, which the IOException handler does not catch.
            String objDataBaseType = (String) objectData.getProperties().getProperties().get(PropertyIds.BASE_TYPE_ID).getFirstValue();
            if (BaseTypeId.CMIS_DOCUMENT.value().equals(objDataBaseType)) {
                // ImageIO.read closes the stream after a read; closing it again would throw, so it
                // is closed quietly for every other way out.
                ImageInputStream iis = ImageIO.createImageInputStream(inStream);
                try {
                    // The format is detected from the stream before reading. The same stream is then
                    // reused for decoding.
                    String format = getFormatName(iis);
                    if (format != null && isImageFormat(format)) {
                        BufferedImage img = ImageIO.read(iis);
                        BufferedImage scaledImg;
                        // Scalr.resize with a single size fits the longer side to size and keeps the
                        // aspect ratio. For example, an 800x400 image at size 100 becomes 100x50.
                        scaledImg = Scalr.resize(img, size);
                        return createRenditionFromScaledImage(objectData, size, format, scaledImg);
                    }
                } finally {
                    IOUtils.closeQuietly(iis);
                }
                return null;
            } else if (BaseTypeId.CMIS_FOLDER.value().equals(objDataBaseType) && folderImg != null) {
                // folders get a thumbnail of the configured classpath image
                Resource logoJpg = new ClassPathResource(folderImg);
                // Two separate classpath streams are opened: one to detect the format and one to
                // decode the image.
                String format;
                try (InputStream logoIn = logoJpg.getInputStream();
                     ImageInputStream logoIis = ImageIO.createImageInputStream(logoIn)) {
                    format =  getFormatName(logoIis);
                }
                if (format != null && isImageFormat(format)) {
                    BufferedImage img;
                    try (InputStream logoIn = logoJpg.getInputStream()) {
                        img = ImageIO.read(logoIn);
                    }
                    BufferedImage scaledImg = Scalr.resize(img, size);
                    return createRenditionFromScaledImage(objectData, size, format, scaledImg);
                }
            }

        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.CREATE_RENDITION_ERROR, e);
        }

        // Reached for other base types, for folders with no folder image set, and after an
        // IOException.
        return null;
    }

    private boolean isImageFormat(String format) {
        // Null must be excluded before calling this, or toLowerCase throws.
        return imageFormats.contains(format.toLowerCase());
    }

    private Map.Entry<RenditionData, OutputStream> createRenditionFromScaledImage(ObjectData objectData, Integer size, String format, BufferedImage scaledImg) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Writes the image in the source format, so a thumbnail keeps the same type as its
        // original.
        ImageIO.write(scaledImg, format, baos);

        // A second buffer holds a copy of the encoded bytes and is returned. The first buffer is
        // used only to measure the length.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(baos.toByteArray());


        Object objName = objectData.getProperties().getProperties().get(PropertyIds.NAME).getFirstValue();
        // The title always reads size by size even when the scaled image is not square. For
        // example, size 64 and name "a.png" gives "64x64-a.png".
        String renditionTitle = String.format("%dx%d-%s", size, size, objName);
        String mimeType = "image/" + format.toLowerCase();
        // The real width and height come from the scaled image, not from the requested size.
        BigInteger width = BigInteger.valueOf(scaledImg.getWidth());
        BigInteger height = BigInteger.valueOf(scaledImg.getHeight());
        BigInteger length = BigInteger.valueOf(baos.size());


        RenditionDataImpl impl = new RenditionDataImpl(generateSid(), mimeType , length, getKind(), renditionTitle, width, height, null);

        return new MapEntry(impl , outputStream );

    }

    private String getFormatName(ImageInputStream iis) {
        try {
            Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
            // Null or an empty iterator means the format was not recognized, and the caller then
            // skips the rendition.
            if (iter == null || !iter.hasNext()) {
                return null;
            }
            ImageReader reader = iter.next();
            // Only the first matching reader is used; its format name may be uppercase.
            return reader.getFormatName();
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.FILE_FORMAT_DETECTION_ERROR, e);
        }
        return null;
    }

    public void setFolderImg(String folderImg) {
        this.folderImg = folderImg;
    }
}
