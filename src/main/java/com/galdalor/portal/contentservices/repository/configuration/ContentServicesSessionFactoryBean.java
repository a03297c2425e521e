/*
 * Extends the shared session factory bean so that, once the factory is built, extra Hibernate
 * event listeners are appended through the factory's event listener registry. Two bean validation
 * listeners go into the pre-update and pre-insert groups, and the CMIS definition listener goes
 * into the post-load group. Both listener sources are injected by setters and must be set before
 * the factory is built.
 */
package com.galdalor.portal.contentservices.repository.configuration;

import com.galdalor.portal.commons.configuration.BackbaseSessionFactoryBean;

import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.beanvalidation.BeanValidationEventListener;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.internal.SessionFactoryImpl;
import org.springframework.orm.hibernate4.LocalSessionFactoryBuilder;

/**
 * SessionFactoryBean subclass which integrates the CmisDefinitionHibernateInterceptor for Contentservices
 * domain objects and bean validation listeners.
 * 
 */
public class ContentServicesSessionFactoryBean extends BackbaseSessionFactoryBean {
    private CmisDefinitionHibernateInterceptor cmisDefinitionHibernateInterceptor;
    /**
     * Raw map expected to hold BeanValidationEventListener values under the keys pre-update and
     * pre-insert; a missing key yields null for that listener.
     */
    private Map eventListeners;

    /**
     * {@inheritDoc}
     */
    @Override
    protected SessionFactory buildSessionFactory(LocalSessionFactoryBuilder sfb) {
        SessionFactory sessionFactory = super.buildSessionFactory(sfb);
        // The registry is reached through SessionFactoryImpl, so the built factory must be that
        // implementation or the cast fails.
        EventListenerRegistry registry = ((SessionFactoryImpl) sessionFactory).getServiceRegistry()
                .getService(EventListenerRegistry.class);
        registry.getEventListenerGroup(EventType.PRE_UPDATE).appendListener(
                (BeanValidationEventListener) eventListeners.get("pre-update"));
        registry.getEventListenerGroup(EventType.PRE_INSERT).appendListener(
                (BeanValidationEventListener) eventListeners.get("pre-insert"));
        registry.getEventListenerGroup(EventType.POST_LOAD).appendListener(cmisDefinitionHibernateInterceptor);

        return sessionFactory;
    }

    /**
     * Sets eventListeners.
     */
    public void setEventListeners(Map pEventListeners) {
        this.eventListeners = pEventListeners;
    }

    public void setCmisDefinitionHibernateInterceptor(CmisDefinitionHibernateInterceptor cmisDefinitionHibernateInterceptor) {
        this.cmisDefinitionHibernateInterceptor = cmisDefinitionHibernateInterceptor;
    }

}
