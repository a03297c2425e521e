package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.domain.model.Feature;

/**
 * Feature Data Access Object
 */
public interface FeatureDao extends ItemDao<Feature> {

}
