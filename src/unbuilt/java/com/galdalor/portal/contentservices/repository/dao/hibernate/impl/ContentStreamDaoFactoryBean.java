/*
 * Spring factory for the ContentStreamDao bean, whose implementation class comes from the blob
 * storage configuration. getObject asks the context's autowire-capable factory to create and wire
 * that class, and rejects the instance unless it implements ContentStreamDao. Both collaborators
 * arrive through autowired setters, so getObject can run only after injection. Because isSingleton
 * returns true, the container keeps the first instance and does not call getObject again for later
 * lookups.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.contentservices.configuration.BlobStorageConfiguration;
import com.galdalor.portal.contentservices.repository.dao.ContentStreamDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class ContentStreamDaoFactoryBean implements FactoryBean<ContentStreamDao> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ContentStreamDaoFactoryBean.class);
	private ApplicationContext applicationContext;
	private BlobStorageConfiguration blobStorageConfiguration;

	@Override
	public ContentStreamDao getObject() {
		AutowireCapableBeanFactory autowireCapableBeanFactory = applicationContext.getAutowireCapableBeanFactory();
		// createBean instantiates the class and runs full injection on it, so a provider with an
		// autowired constructor, such as ContentStreamFileSystemDao, receives its configuration.
		Object bean = autowireCapableBeanFactory.createBean(blobStorageConfiguration.getProviderClass());
		// The type check runs after creation, so a wrong provider class is still constructed
		// before the IllegalStateException is thrown.
		if (bean instanceof ContentStreamDao) {

			LOGGER.debug("Content stream dao provider: {}", bean.getClass());
			return (ContentStreamDao) bean;
		}
		throw new IllegalStateException("Blob storage provider class must implement ContentStreamDao interface.");
	}

	@Override
	public Class<?> getObjectType() {
		return ContentStreamDao.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Autowired
	void setApplicationContext(final ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Autowired
	void setBlobStorageConfiguration(final BlobStorageConfiguration blobStorageConfiguration) {
		this.blobStorageConfiguration = blobStorageConfiguration;
	}

}
