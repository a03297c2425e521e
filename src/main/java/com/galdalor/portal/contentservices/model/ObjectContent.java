package com.galdalor.portal.contentservices.model;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Interface to represent a cmis content stream; this is using the class {@link java.sql.Blob} for
 * persistence.
 */
public interface ObjectContent {
  Long getId();

  boolean hasContent();

  void setContent(Blob pContent);

  /**
   * Reading through the Blob can fail with SQLException, so callers must handle it.
   */
  InputStream getContentAsStream() throws SQLException;

  String getContentAsString();

  /**
   * The length comes from the Blob too, so it can throw just like the stream read.
   */
  long getContentLength() throws SQLException;
}
