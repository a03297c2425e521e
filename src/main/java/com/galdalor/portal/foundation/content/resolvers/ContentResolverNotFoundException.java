/*
 * Runtime exception, built from a message only, for when no content resolver can be found for a
 * reference.
 */
package com.galdalor.portal.foundation.content.resolvers;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

public class ContentResolverNotFoundException extends FoundationRuntimeException {

   public ContentResolverNotFoundException(String message) {
      super(message);
   }
}
