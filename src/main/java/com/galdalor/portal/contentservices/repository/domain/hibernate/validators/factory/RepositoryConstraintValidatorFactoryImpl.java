package com.galdalor.portal.contentservices.repository.domain.hibernate.validators.factory;

import com.galdalor.portal.contentservices.repository.domain.hibernate.validators.SessionFactoryAware;

import javax.annotation.PreDestroy;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorFactory;

import org.hibernate.SessionFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;

/**
 * Constraint Validator Factory that creates new instances of validators through the bean factory.
 * Every created validator that is SessionFactoryAware gets the session factory wired into it
 * for use in database queries in validation methods.
 * 
 */
public class RepositoryConstraintValidatorFactoryImpl implements
		ConstraintValidatorFactory, ApplicationContextAware {
	/**
	 * Set either by the bean-factory constructor or by setApplicationContext; the latter replaces
	 * any value given to the constructor.
	 */
	private AutowireCapableBeanFactory bf;
	/**
	 * Only set by the name constructor; with the bean-factory constructor it stays null, and
	 * getInstance then looks up the session factory by type.
	 */
	private String sessionFactoryBeanName;

	/**
	 * Creates a factory that looks up the session factory bean by the given name.
	 * 
	 * @param sessionFactoryBeanName
	 */
	public RepositoryConstraintValidatorFactoryImpl(
			String sessionFactoryBeanName) {
		this.sessionFactoryBeanName = sessionFactoryBeanName;
	}

	/**
	 * Creates a factory backed by the given bean factory.
	 * @param beanFactory
	 */
	public RepositoryConstraintValidatorFactoryImpl(
			AutowireCapableBeanFactory beanFactory) {
		Assert.notNull(beanFactory, "BeanFactory must not be null");
		bf = beanFactory;
	}

	/* (non-Javadoc)
	 * @see javax.validation.ConstraintValidatorFactory#getInstance(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	public <T extends ConstraintValidator<?, ?>> T getInstance(Class<T> key) {
		// AUTOWIRE_NO with no dependency check leaves wiring to the bean's own annotations.
		T validator = (T) bf.createBean(key,
				AutowireCapableBeanFactory.AUTOWIRE_NO, false);
		// The session factory bean is looked up on every call, so each new session-aware
		// validator receives it right after creation.
		if (validator instanceof SessionFactoryAware) {
			((SessionFactoryAware) validator).setSessionFactory(sessionFactoryBeanName != null
					? (SessionFactory) bf.getBean(sessionFactoryBeanName)
					: bf.getBean(SessionFactory.class));
		}
		return validator;
	}

	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.bf = applicationContext.getAutowireCapableBeanFactory();
	}

	/**
	 * After shutdown, getInstance fails with NullPointerException until a new application context
	 * is set.
	 */
	@PreDestroy
	public void shutDown() {
		bf = null;
	}
}
