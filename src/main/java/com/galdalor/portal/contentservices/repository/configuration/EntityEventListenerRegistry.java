/*
 * Hooks the CMIS definition interceptor into Hibernate so that it runs after every entity load.
 * Once Spring has injected the session factory and the interceptor, registerListeners finds
 * Hibernate's event listener registry and appends the interceptor to the post-load listener group.
 */
package com.galdalor.portal.contentservices.repository.configuration;

import javax.annotation.PostConstruct;

import org.hibernate.SessionFactory;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.internal.SessionFactoryImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class EntityEventListenerRegistry {

    private final SessionFactory sessionFactory;

    private final CmisDefinitionHibernateInterceptor cmisDefinitionInterceptor;

    @Autowired
    public EntityEventListenerRegistry(final SessionFactory sessionFactory, @Qualifier(
        "cmisDefinitionHibernateInterceptor") final CmisDefinitionHibernateInterceptor cmisDefinitionInterceptor) {
        this.sessionFactory = sessionFactory;
        this.cmisDefinitionInterceptor = cmisDefinitionInterceptor;
    }

    @PostConstruct
    public void registerListeners() {
        // Casting to SessionFactoryImpl is what exposes the service registry, so the injected
        // factory must be that class or the cast throws ClassCastException.
        EventListenerRegistry registry = ((SessionFactoryImpl) sessionFactory).getServiceRegistry()
            .getService(EventListenerRegistry.class);
        registry.getEventListenerGroup(EventType.POST_LOAD).appendListener(cmisDefinitionInterceptor);
    }
}
