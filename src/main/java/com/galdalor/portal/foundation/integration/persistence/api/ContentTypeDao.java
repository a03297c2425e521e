/*
 * Binds the generic item DAO contract to ContentType items.
 */
package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.domain.model.ContentType;

public interface ContentTypeDao extends ItemDao<ContentType> {

}
