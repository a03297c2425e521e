/*
 * Holds the XML content type string and a helper that writes a string to a file.
 */
package com.galdalor.portal.tools.importer.util;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class ImportExportUtil {

  public static final String XML_CONTENT_HEADER =  "application/xml;charset=UTF-8";

  private ImportExportUtil() {

  }

  /**
   * Truncates or creates the file. I/O errors are printed, not thrown. A null response makes write
   * throw a NullPointerException, which is not caught.
   */
  public static void writeToFile(String filename, String response) {
    BufferedWriter out = null;
    try {
      FileWriter fstream = new FileWriter(filename);
      out = new BufferedWriter(fstream);
      out.write(response);
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      // Flushing and closing run only if the writer was created.
      try {
        if (null != out) {
          out.flush();
          out.close();
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

}
