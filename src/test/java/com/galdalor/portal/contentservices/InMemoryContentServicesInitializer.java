package com.galdalor.portal.contentservices;

import com.galdalor.portal.contentservices.repository.configuration.BackbaseApplicationContextInitializer;

import java.io.File;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The content services' own initializer, with the database in memory and the content files in a temporary folder:
 * these two placeholders are resolved first, all others by the settings of the app.
 */
public class InMemoryContentServicesInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        Properties test = new Properties();
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
        // closes, until the JVM exits.
        test.setProperty("db.url", "jdbc:h2:mem:contentservices-web;DB_CLOSE_DELAY=-1");
        // The nanoTime suffix gives each context its own folder, and the path ends with a
        // separator.
        test.setProperty("content.location", new File(System.getProperty("java.io.tmpdir"), "contentservices-web-"
                + System.nanoTime()).getPath() + File.separator);
        PropertyPlaceholderConfigurer configurer = new PropertyPlaceholderConfigurer();
        configurer.setProperties(test);
        // Placeholders other than these two are left for the app's own configuration instead of
        // failing here.
        configurer.setIgnoreUnresolvablePlaceholders(true);
        context.addBeanFactoryPostProcessor(configurer);
        new BackbaseApplicationContextInitializer().initialize(context);
    }
}
