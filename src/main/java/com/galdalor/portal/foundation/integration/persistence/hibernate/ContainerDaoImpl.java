/*
 * Binds the generic Hibernate item persistence of ItemDaoImpl to Container entities and registers
 * it with Spring as the repository bean named "containerDao", so it can be injected wherever a
 * ContainerDao is needed.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.integration.persistence.api.ContainerDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * This class implements the ContainerDao interface using Hibernate.
 * 
 */
@Repository( "containerDao" )
public class ContainerDaoImpl extends ItemDaoImpl<Container> implements ContainerDao {

  /**
   * Spring fills both arguments by constructor injection, and they go to the base class unchanged.
   */
  @Autowired
  public ContainerDaoImpl( DynamicQueryBuilder dynamicQueryBuilder, SessionFactory sessionFactory ) {
    super( dynamicQueryBuilder, sessionFactory );
  }

  /**
   * Gives the runtime Class for the type argument Container, which erasure otherwise hides from
   * inherited code.
   */
  @Override
  public Class<Container> getItemClass(){
    return Container.class;
  }
}
