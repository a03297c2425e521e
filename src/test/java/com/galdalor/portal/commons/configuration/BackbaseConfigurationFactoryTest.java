package com.galdalor.portal.commons.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Test;

/**
 * Reads the master configuration the way the applications' context initializers do: no JNDI entry, so the classpath
 * file backbase.properties, over the defaults under com/galdalor/portal/defaults. The classpath is a class loader of
 * test folders only, so the applications' own settings files don't interfere.
 */
public class BackbaseConfigurationFactoryTest {

    /**
     * Taken when JUnit creates the test instance, once per test method, so each test restores the
     * loader it started with.
     */
    private final ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();

    @After
    public void restoreLoader() {
        // Otherwise, later tests in the same thread would load classpath resources through the
        // test-only loader.
        Thread.currentThread().setContextClassLoader(originalLoader);
    }

    @Test
    public void masterFileOverridesDefaults() throws Exception {
        BackbaseConfiguration configuration = readWithClasspath("master-root/", "defaults-root/");

        assertEquals("from-master", configuration.getString("test.site.name"));
        assertEquals("master-owner", configuration.getString("test.site.owner"));
        // The language is only set in the defaults, so it survives the master file.
        assertEquals("en", configuration.getString("test.site.language"));
    }

    @Test
    public void withoutMasterFileOnlyDefaultsApply() throws Exception {
        BackbaseConfiguration configuration = readWithClasspath("defaults-root/");

        assertEquals("from-defaults", configuration.getString("test.site.name"));
        // The owner is only set in the master file.
        assertNull(configuration.getString("test.site.owner"));
    }

    private BackbaseConfiguration readWithClasspath(String... folders) throws Exception {
        BackbaseConfigurationFactory factory = new BackbaseConfigurationFactory();
        URL[] urls = new URL[folders.length];
        for (int i = 0; i < folders.length; i++) {
            // Resolved relative to this class's package. A folder missing from the test resources
            // gives null.
            urls[i] = getClass().getResource(folders[i]);
        }
        // A null parent leaves only the bootstrap loader above, so nothing from the application
        // classpath is found. getObject reads through this loader.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls, null));
        return factory.getObject();
    }
}
