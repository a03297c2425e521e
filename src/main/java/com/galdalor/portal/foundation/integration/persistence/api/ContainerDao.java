/*
 * Binds the generic item DAO contract to Container items.
 */
package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.domain.model.Container;

public interface ContainerDao extends ItemDao<Container> {

}
