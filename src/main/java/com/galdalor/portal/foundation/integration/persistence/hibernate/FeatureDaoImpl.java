/*
 * Adapts the generic Hibernate item DAO to Feature entities and exposes it to Spring as the
 * repository bean "featureDao" behind the FeatureDao interface.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.foundation.domain.model.Feature;
import com.galdalor.portal.foundation.integration.persistence.api.FeatureDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * This classes implements the FeatureDao interface using Hibernate.
 * 
 */
@Repository( "featureDao" )
public class FeatureDaoImpl extends ItemDaoImpl<Feature> implements FeatureDao {

  /**
   * Both dependencies arrive by Spring constructor injection and are passed to ItemDaoImpl without
   * change.
   */
  @Autowired
  public FeatureDaoImpl( DynamicQueryBuilder dynamicQueryBuilder, SessionFactory sessionFactory ) {
    super( dynamicQueryBuilder, sessionFactory );
  }

  /**
   * Supplies Feature.class so the inherited code has the concrete type that erasure drops.
   */
  @Override
  public Class<Feature> getItemClass() {
    return Feature.class;
  }
}
