/*
 * When a bean definition named multiTenancyRoutingDataSource exists, registers dataSource as an
 * alias for it before beans are created. Anything resolving dataSource by name then gets the
 * routing data source; otherwise nothing changes.
 */
package com.galdalor.portal.contentservices.repository.configuration.multitenancy;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

class MultiTenancyBeanFactoryPostProcessor implements BeanFactoryPostProcessor {

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        if (beanFactory.containsBeanDefinition("multiTenancyRoutingDataSource")) {
            beanFactory.registerAlias("multiTenancyRoutingDataSource", "dataSource");
        }
    }

}
