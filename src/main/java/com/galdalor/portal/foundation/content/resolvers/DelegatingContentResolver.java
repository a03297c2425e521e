/*
 * Routes each content reference to the resolver registered under its scheme, using the registry
 * inherited from AbstractSpringBeanRegistry. When the scheme has no match, it falls back to the
 * resolver registered under "cs". toContentItem finds the resolver through getFor and passes both
 * arguments on unchanged.
 */
package com.galdalor.portal.foundation.content.resolvers;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.registry.AbstractSpringBeanRegistry;
import com.galdalor.portal.foundation.domain.model.ContentItem;

import java.util.Collections;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class DelegatingContentResolver
        extends AbstractSpringBeanRegistry<String, ContentResolver>
        implements ContentResolver {

   /**
    * Empty, so this delegator claims no scheme key for itself.
    */
   private final Set<String> keys = Collections.emptySet();

   /**
    * Returns the resolver registered for the reference's scheme, falling back to the "cs" resolver.
    */
   public ContentResolver getFor(ContentReference contentReference)
           throws ContentResolverNotFoundException {
      ContentResolver contentResolver = getRegisteredElement(contentReference.getScheme());

      // A scheme with no registered resolver, e.g. "ftp" for "ftp:/x", lands here.
      if (contentResolver == null) {
         contentResolver = getRegisteredElement("cs");
      }

      return contentResolver;
   }


   @Override
   public ContentItem toContentItem(String contextItemName, ContentReference contentReference)
           throws ItemNotFoundException {
      ContentResolver contentResolver = getFor(contentReference);
      return contentResolver.toContentItem(contextItemName, contentReference);
   }

   @Override
   public Set<String> getKeys() {
      return keys;
   }
}
