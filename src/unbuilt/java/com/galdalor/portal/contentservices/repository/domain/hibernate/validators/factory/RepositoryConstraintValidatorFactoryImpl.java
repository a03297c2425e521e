package com.galdalor.portal.contentservices.repository.domain.hibernate.validators.factory;

import com.galdalor.portal.contentservices.repository.domain.hibernate.validators.SessionFactoryAware;

import javax.annotation.PreDestroy;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorFactory;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;

/**
 * A {@link ConstraintValidatorFactory} implementation which creates
 * constraint validators and injects the session factory.
 */
public class RepositoryConstraintValidatorFactoryImpl
        implements ConstraintValidatorFactory, ApplicationContextAware {

    private AutowireCapableBeanFactory bf;
    private String sessionFactoryBeanName;

    /**
     * Initializes a new instance of {@link RepositoryConstraintValidatorFactoryImpl}.
     *
     * @param sessionFactoryBeanName The name of the session factory bean instance.
     */
    public RepositoryConstraintValidatorFactoryImpl(final String sessionFactoryBeanName) {
        this.sessionFactoryBeanName = sessionFactoryBeanName;
    }

    /**
     * Initializes a new instance of {@link RepositoryConstraintValidatorFactoryImpl}
     * using the given bean factory.
     *
     * @param beanFactory the bean factory used to create validators, must not be null
     */
    public RepositoryConstraintValidatorFactoryImpl(final AutowireCapableBeanFactory beanFactory) {
        Assert.notNull(beanFactory, "BeanFactory must not be null");
        this.bf = beanFactory;
    }

    /**
     * Create a new instance of the specified validator class with the
     * session factory set.
     *
     * @see AutowireCapableBeanFactory#createBean(Class, int, boolean)
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public <T extends ConstraintValidator<?, ?>> T getInstance(final Class<T> aClass) {

        // The bean is created with autowiring off and dependency checks off, so the session
        // factory is set by hand below. The class must implement SessionFactoryAware, or the cast
        // throws ClassCastException.
        SessionFactoryAware validator = (SessionFactoryAware) bf.createBean(aClass, AutowireCapableBeanFactory.AUTOWIRE_NO, false);
        // The session factory bean is looked up on every call, by name when one was given and by
        // type otherwise, so it must resolve to a SessionFactory bean whenever a validator is created.
        SessionFactory sessionFactory = sessionFactoryBeanName != null
                ? (SessionFactory) bf.getBean(sessionFactoryBeanName)
                : bf.getBean(SessionFactory.class);
        validator.setSessionFactory(sessionFactory);
        return (T) validator;
    }

    /**
     * Takes the bean factory from the <code>ApplicationContext</code>.
     */
    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) {
        // This replaces any bean factory passed to the constructor once Spring calls this method.
        this.bf = applicationContext.getAutowireCapableBeanFactory();
    }

    /**
     * Un-references the bean factory on shutdown.
     */
    @PreDestroy
    public void shutDown() {
        // After shutdown, getInstance and releaseInstance throw NullPointerException because no
        // bean factory is left.
        this.bf = null;
    }

    /**
     * Release the instance from the bean factory.
     *
     * @param instance The instance to release.
     */
    @Override
    public void releaseInstance(final ConstraintValidator<?, ?> instance) {
        // Lets the bean factory run destruction callbacks on a validator made by getInstance.
        bf.destroyBean(instance);
    }
}
