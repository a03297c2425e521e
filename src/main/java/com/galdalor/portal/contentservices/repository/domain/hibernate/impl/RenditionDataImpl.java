/*
 * Holds one rendition of a CMIS object: a stream identified by the owning object's id plus a
 * stream id. It also carries the stream's metadata (MIME type, length, kind, title, height, width,
 * rendition document id), an optional file path and content stream, and a link to the owning
 * repository object. Instances come from the id-pair constructor, from the no-argument constructor
 * followed by setters, or from copy, which takes the metadata out of any RenditionData. Equality
 * and hashing use only the object id and stream id, so the other fields can change without moving
 * an instance in a hash set.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.model.ContentRendition;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;
import java.util.Objects;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.data.RenditionData;

public class RenditionDataImpl implements ContentRendition, Serializable  {

  private static final long serialVersionUID = 1L;

  /**
   * Only read through getId; nothing in this class assigns it.
   */
  private Long   id;
  /**
   * Identifier of the CMIS object for which this rendition was created
   */
  private String objectId;
  private String streamId;
  private RepositoryObjectImpl objectData;
  private String mimeType;
  private BigInteger length;
  private String title;
  private String kind;
  private BigInteger height;
  private BigInteger width;
  private String   renditionDocumentId;
  /**
   * Path to the rendition file.
   */
  private String filePath;

  private ObjectContentImpl contentStream;

  public RenditionDataImpl(String objectId, String streamId) {
    this.objectId = objectId;
    this.streamId = streamId;
  }


  /**
   * Copies only the stream metadata. The object id is taken only when the source is itself a
   * RenditionDataImpl, because the OpenCMIS RenditionData interface has no object id getter; for
   * any other source it stays null. The file path, content stream, owning object and id are not
   * carried over.
   */
  private RenditionDataImpl(RenditionData renditionData) {
    if (renditionData instanceof RenditionDataImpl)
      this.objectId = ((RenditionDataImpl) renditionData).getObjectId();
    this.streamId = renditionData.getStreamId();
    this.mimeType = renditionData.getMimeType();
    this.length = renditionData.getBigLength();
    this.title = renditionData.getTitle();
    this.kind = renditionData.getKind();
    this.height = renditionData.getBigHeight();
    this.width = renditionData.getBigWidth();
    this.renditionDocumentId = renditionData.getRenditionDocumentId();
  }

  public RenditionDataImpl(){
    super();
  }

  public Long getId() {return id;}

  public RepositoryObjectImpl getObjectData() {
    return objectData;
  }

  public void setObjectData(RepositoryObjectImpl objectData) {
    this.objectData = objectData;
  }

  public void setMimeType(String mimeType) {this.mimeType = mimeType;}

  public void setLength(BigInteger length) {this.length = length;}

  public void setTitle(String title) {this.title = title;}

  public void setKind(String kind) {this.kind = kind;}

  public void setHeight(BigInteger height) {this.height = height;}

  public void setWidth(BigInteger width) {this.width = width;}

  @Override
  public String getStreamId() {
      return streamId;
  }

  @Override
  public String getMimeType() {
      return mimeType;
  }

  @Override
  public BigInteger getBigLength() {
      return length;

  }

  @Override
  public String getKind() {
      return kind;
  }

  @Override
  public String getTitle() {
      return title;
  }

  @Override
  public BigInteger getBigHeight() {
      return height;
  }

  @Override
  public BigInteger getBigWidth() {
      return width;
  }

  @Override
  public String getRenditionDocumentId() {
      return renditionDocumentId;
  }

  public void setRenditionDocumentId(String renditionDocumentId) {
    this.renditionDocumentId = renditionDocumentId;
  }

  /**
   * Callers get null here, not an empty list, so they must check before iterating.
   */
  @Override
  public List<CmisExtensionElement> getExtensions() {
    return null; // extensions are not stored for renditions
  }

  @Override
  public void setExtensions(List<CmisExtensionElement> extensions) {
    // extensions are not stored for renditions
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getObjectId() {
    return objectId;
  }

    @Override
    public ObjectContentImpl getContentStream() {
        return contentStream;
    }

    public void setContentStream(ObjectContentImpl contentStream) {
        this.contentStream = contentStream;
    }

    /**
     * Two renditions with the same objectId and streamId are equal even if their MIME type, length
     * or title differ. A null id matches another null id through Objects.equals, and subclasses
     * also pass the instanceof check.
     */
    @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RenditionDataImpl)) return false;

    RenditionDataImpl that = (RenditionDataImpl) o;

    if (!Objects.equals(objectId, that.objectId)) return false;
    if (!Objects.equals(streamId, that.streamId)) return false;

    return true;
  }

  /**
   * Uses the same two fields as equals so equal instances hash alike; for example, objectId null
   * and streamId null give 31 * 0 + 0 = 0.
   */
  @Override
  public int hashCode() {
    int result = Objects.hashCode(objectId);
    result = 31 * result + Objects.hashCode(streamId);
    return result;
  }

  /**
   * Copies made from a source that is not a RenditionDataImpl have a null objectId. Two such
   * copies with the same stream id are therefore equal even when they belong to different objects.
   */
  public static RenditionDataImpl copy(RenditionData renditionData) {
    return new RenditionDataImpl(renditionData);
  }
}
