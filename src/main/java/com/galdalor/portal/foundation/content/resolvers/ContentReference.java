package com.galdalor.portal.foundation.content.resolvers;

import org.apache.commons.lang3.StringUtils;

public class ContentReference {
   private static final String SEPARATOR = ":";
   /**
    * Shared result for blank input or input without a separator; both parts are null, so toString
    * gives "null:null".
    */
   public static final ContentReference EMPTY_CONTENTREF = new ContentReference(null, null);

   private final String scheme;
   private final String contentId;

   /**
    * Creates a new <code>ContentReference</code>.
    * Use <code>create(String)</code> to create a
    * new <code>ContentReference</code> in order to
    * promote the reuse of ContentReference instances.
    *
    * @param pScheme    The scheme of the content reference
    * @param pContentId The id of the content reference
    */
   protected ContentReference(String pScheme, String pContentId) {
      scheme = pScheme;
      contentId = pContentId;
   }

   /**
    * Create the ContentReference from the <code>contentRef</code> <code>String</code>.
    *
    * @param contentRef The string representation of the content reference.
    *                   Format: <code>&lt;scheme&gt;:&lt;content_id&gt;</code>.
    * @return The <code>ContentReference</code> instance
    */
   public static ContentReference create(String contentRef) {
      // A reference needs at least one ':'; anything else maps to the shared empty instance rather
      // than a new object.
      if (StringUtils.isBlank(contentRef) || !StringUtils.contains(contentRef, SEPARATOR)) {
         return EMPTY_CONTENTREF;
      } else {
         return new ContentReference(getScheme(contentRef), getContentId(contentRef));
      }
   }

   /**
    * Returns the scheme part of the content reference, e.g.
    * <code>cs</code> for <code>cs:/SomeFolder/SomeContentItem</code>.
    *
    * @return The scheme.
    */
   private static String getScheme(String uri) {
      // Splits at the first ':' only, so "cs:/a:b" gives scheme "cs".
      return StringUtils.substringBefore(uri, SEPARATOR);
   }

   /**
    * Returns the content identity part of the content reference, e.g.
    * <code>/SomeFolder/SomeContentItem</code> for <code>cs:/SomeFolder/SomeContentItem</code>.
    *
    * @return The content identity.
    */
   private static String getContentId(String uri) {
      // Everything after the first ':' is kept, e.g. "/a:b" for "cs:/a:b"; a trailing ':' yields
      // an empty id.
      return StringUtils.substringAfter(uri, SEPARATOR);
   }

   public String getContentId() {
      return contentId;
   }

   public String getScheme() {
      return scheme;
   }

   @Override
   public String toString() {
      return scheme + SEPARATOR + contentId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ContentReference that = (ContentReference) o;

      // A null field is equal only to a null field on the other side.
      if (!StringUtils.equals(scheme, that.scheme)) return false;
      if (!StringUtils.equals(contentId, that.contentId)) return false;

      return true;
   }

   @Override
   public int hashCode() {
      int result = (scheme != null ? scheme.hashCode() : 0);
      result = 31 * result + (contentId != null ? contentId.hashCode() : 0);
      return result;
   }
}
