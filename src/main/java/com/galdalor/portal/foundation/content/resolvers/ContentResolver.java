package com.galdalor.portal.foundation.content.resolvers;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.registry.RegistryElement;
import com.galdalor.portal.foundation.domain.model.ContentItem;

/**
 *
 * A ContentResolver is used to resolve the references embedded in content
 * as used by the reference scheme.
 *
 */
public interface ContentResolver extends RegistryElement<String> {

   /**
    * Resolves the contentReference into a ContentItem.
    *
    * @param contextItemName the context item's name
    * @param contentReference the reference to resolve
    * @return ContentItem
    * @throws ItemNotFoundException
    */
   ContentItem toContentItem(String contextItemName, ContentReference contentReference)
           throws ItemNotFoundException;

}
