/*
 * Specializes the shared Hibernate item DAO for ContentType entities, published to Spring as the
 * repository bean "contentTypeDao" and reachable through the ContentTypeDao interface.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.integration.persistence.api.ContentTypeDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * This classes implements the ContentTypeDao interface using Hibernate.
 * 
 */
@Repository( "contentTypeDao" )
public class ContentTypeDaoImpl extends ItemDaoImpl<ContentType> implements ContentTypeDao {

  /**
   * The query builder and session factory come from the Spring context and are handed straight to
   * ItemDaoImpl.
   */
  @Autowired
  public ContentTypeDaoImpl(DynamicQueryBuilder dynamicQueryBuilder, SessionFactory sessionFactory) {
    super( dynamicQueryBuilder, sessionFactory );
  }

  /**
   * Returns ContentType.class, since the generic parameter cannot be read back at runtime after
   * erasure.
   */
  @Override
  public Class<ContentType> getItemClass() {
    return ContentType.class;
  }
}
