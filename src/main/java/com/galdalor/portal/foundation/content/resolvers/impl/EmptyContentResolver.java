/*
 * Answers references with the "empty" scheme by returning a fresh EmptyContentItem built from an
 * empty string, ignoring both the context item name and the reference.
 */
package com.galdalor.portal.foundation.content.resolvers.impl;

import com.galdalor.portal.foundation.commons.exceptions.ContentItemNotFoundException;
import com.galdalor.portal.foundation.content.resolvers.ContentReference;
import com.galdalor.portal.foundation.content.resolvers.ContentResolver;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.domain.model.EmptyContentItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class EmptyContentResolver implements ContentResolver {

   private static final Set<String> KEYS;

   static {
      Set<String> tmpKeys = new HashSet<>(1);
      tmpKeys.add("empty");

      KEYS = Collections.unmodifiableSet(tmpKeys);
   }

   @Override
   public ContentItem toContentItem(String contextItemName, ContentReference contentReference)
           throws ContentItemNotFoundException {
      // Looks nothing up and never throws despite the declared exception, so every call succeeds
      // with a new instance.
      return new EmptyContentItem("");
   }

   @Override
   public Set<String> getKeys() {
      return KEYS;
   }
}
