/*
 * Resolves content references through the injected DocumentResolver, looking each one up by its
 * full "scheme:contentId" string. If the lookup finds nothing, design mode fails with
 * ContentItemNotFoundException. Otherwise a warning is logged and a placeholder EmptyContentItem
 * is returned, so callers outside design mode still get a non-null item.
 */
package com.galdalor.portal.foundation.content.resolvers.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.resolvers.DocumentResolver;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.ContentItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.content.resolvers.ContentReference;
import com.galdalor.portal.foundation.content.resolvers.ContentResolver;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.domain.model.EmptyContentItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ContentServiceContentResolverImpl implements ContentResolver {

   private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentServiceContentResolverImpl.class);
   /**
    * Holds the schemes "cs" and "rel" that this resolver answers for; it is wrapped as
    * unmodifiable so callers of getKeys cannot alter it.
    */
   private static final Set<String> KEYS;

   private final DocumentResolver documentResolver;

   static {
      Set<String> tmpKeys = new HashSet<>(1);
      tmpKeys.add("cs");
      tmpKeys.add("rel");

      KEYS = Collections.unmodifiableSet(tmpKeys);
   }

   /**
    * Constructor.
    *
    * @param pDocumentResolver
    */
   @Autowired
   public ContentServiceContentResolverImpl(
           @Qualifier("documentResolver") DocumentResolver pDocumentResolver) {
      documentResolver = pDocumentResolver;
   }

   @Override
   public ContentItem toContentItem(String contextItemName, ContentReference contentReference)
           throws ItemNotFoundException {
      // The reference is passed as rebuilt by toString, so for "cs:/SomeFolder/Item" the document
      // resolver receives exactly that text; a reference with null fields becomes "null:null".
      ContentItem contentItem =
              documentResolver.resolveContentItem(contextItemName, contentReference.toString());

      if (contentItem == null) {
         LOGGER.debug("Could not find document for content reference: '{}'", contentReference);
         // Design mode is read per request from the thread-local request context; in that mode a
         // missing document is an error rather than being silently blanked.
         if (ThreadLocalRequestContext.getContext().isDesignMode()) {
            throw new ContentItemNotFoundException(
                    "Could not find document for content reference: '" + contentReference + "'");
         }
         // return an empty content item for the missing deleted content reference
         LOGGER.warn(LogEvents.WARN.CONTENT_REFERENCE_NOT_RESOLVED, contentReference);
         // The placeholder carries the same scheme:contentId text as the failed lookup, so the
         // missing reference stays identifiable.
         contentItem =
                 new EmptyContentItem(
                         contentReference.getScheme() + ":" + contentReference.getContentId());
      }
      return contentItem;
   }

   @Override
   public Set<String> getKeys() {
      return KEYS;
   }
}
