/*
 * Builds DataProvider objects from configuration. A missing config or class name yields the
 * default provider from ProxyServiceLocator. Otherwise the named class is loaded once, kept in
 * classCache, and a fresh instance is created on each call through its no-argument constructor.
 * Loading and instantiation failures are rethrown wrapped in ProxyException.
 */
package com.galdalor.portal.ptc.provider;

import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.config.element.DataProviderConfig;
import com.galdalor.portal.ptc.exception.ProxyException;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates DataProvider instances from their configured class, falling back to the default provider.
 */
public class DefaultDataProviderFactoryImpl implements DataProviderFactory {

    /**
     * Cache of DataProvider implementation classes.
     */
    private Map<String, Class<? extends DataProvider>> classCache = new HashMap<String, Class<? extends DataProvider>>();

    @Override
    public DataProvider createDataProvider(DataProviderConfig dataProviderConfig) {
        // Either a null config or a config without a class name selects the default provider, so
        // callers need not check first.
        if (dataProviderConfig == null || dataProviderConfig.getDataProviderClass() == null) {
            return ProxyServiceLocator.getDefaultDataProvider();
        } else {
            DataProvider dp = null;
            String dataProviderClassName = dataProviderConfig.getDataProviderClass();
            // The map is keyed by the full class name; only the first request for a name reaches
            // the class loader.
            Class<? extends DataProvider> dataProviderClass = classCache.get(dataProviderClassName);
            if (dataProviderClass == null) {
                dataProviderClass = loadDataProviderClass(dataProviderClassName);
                classCache.put(dataProviderClassName, dataProviderClass);
            }
            try {
                // Needs an accessible no-argument constructor; each call returns a new object,
                // even for a cached class.
                dp = dataProviderClass.newInstance();
            } catch (InstantiationException e) {
                throw new ProxyException(e);
            } catch (IllegalAccessException e) {
                throw new ProxyException(e);
            }
            return dp;
        }
    }

    /**
     * Loads DataProvider implementation class
     *
     * @param dataProviderClassName qualified DataProvider implementation class name
     * @return the loaded DataProvider implementation class
     */
    private Class<? extends DataProvider> loadDataProviderClass(String dataProviderClassName) {
        try {
            // Uses the class loader that loaded this factory, so the configured class must be
            // visible to it.
            return (Class<? extends DataProvider>) this.getClass().getClassLoader().loadClass(dataProviderClassName);
        } catch (ClassNotFoundException e) {
            throw new ProxyException(e);
        }
    }
}
