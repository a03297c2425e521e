/*
 * Builds the proxy configuration from XML files and optional properties files whose locations come
 * from servlet context parameters. Lists of names are split on commas and whitespace. When no
 * configuration parameter is set, the default file list is used instead. The constructor resolves
 * both path lists once and loads the configuration straight away; a reload reruns the same load
 * and replaces the held result.
 */
package com.galdalor.portal.ptc.config;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.common.resource.ResourceLoader;
import com.galdalor.portal.ptc.config.parser.xml.sax.SaxConfigurationBuilder;
import com.galdalor.portal.ptc.logging.LogEvents;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

public class ProxyConfigProviderImpl implements ProxyConfigProvider {

    private static final StrictLogger log = LoggerFactory.MP.logger(ProxyConfigProviderImpl.class);

    /**
     * Each setting has two accepted parameter names; the first one that is set wins.
     */
    public static final String CONFIG_FILE_NAME_INIT_PARAM = "com.galdalor.portal.ptc.web.CONFIG_FILE";
    public static final String CONFIG_FILE_NAME_INIT_PARAM_2 = "com.galdalor.portal.ptc.web.config_file";

    public static final String PROPERTIES_FILE_NAME_INIT_PARAM = "com.galdalor.portal.ptc.web.PROPERTIES_FILE";
    public static final String PROPERTIES_FILE_NAME_INIT_PARAM_2 = "com.galdalor.portal.ptc.web.properties_file";

    private String defaultConfigFile;

    /**
     * One or more commas or whitespace characters separate names, so "a.xml, b.xml" splits into
     * "a.xml" and "b.xml".
     */
    private static final Pattern FILENAME_SPLIT_PATTERN = Pattern.compile("[,\\s]+");

    private final ResourceLoader resourceLoader;
    private final List<String> configurationFilePaths;
    private final List<String> propertyFilePaths;

    private ProxyConfig proxyConfig;

    /**
     * A null servlet context is accepted: it is logged, and the default configuration file list is
     * used with no properties files.
     */
    public ProxyConfigProviderImpl(ResourceLoader resourceLoader, ServletContext servletContext, String defaultConfigFile) {
        this.resourceLoader = resourceLoader;

        if (servletContext == null) {
            log.warn(LogEvents.WARN.SERVLET_CONTEXT_UNAVAILABLE);
        }

        // Must be assigned before getConfigurationFilePaths runs, since that method falls back to
        // it.
        this.defaultConfigFile = defaultConfigFile;
        this.configurationFilePaths = getConfigurationFilePaths(servletContext);
        this.propertyFilePaths = getPropertyFilePaths(servletContext);

        // Loading happens during construction, so parse or load failures from the builder escape
        // from the constructor.
        loadProxyConfiguration();
    }

    @Override
    public ProxyConfig getProxyConfiguration() {
        return proxyConfig;
    }

    @Override
    public void reloadProxyConfiguration() {
        // Reuses the paths resolved at construction, so changed context parameters are not picked
        // up; only the file contents are read again.
        loadProxyConfiguration();
    }

    private void loadProxyConfiguration() {
        Map<String, String> properties = loadProperties();
        // Properties are read first because they are passed into every configuration source handed
        // to the builder.
        this.proxyConfig = loadConfig(properties);
    }

    private List<String> getConfigurationFilePaths(ServletContext servletContext) {
        // Check if multiple configuration files defined by context parameter (delimited by commas and space characters).
        String allFilesNames = getContextParameterValue(servletContext,
                CONFIG_FILE_NAME_INIT_PARAM, CONFIG_FILE_NAME_INIT_PARAM_2);

        if (allFilesNames != null) {
            // Surrounding whitespace is trimmed before splitting.
            String[] filesNames = FILENAME_SPLIT_PATTERN.split(allFilesNames.trim());
            return Arrays.asList(filesNames);
        }

        /*
         * Configuration file was not found yet (all fixed names were already tried)
         *
         * Try the default fallback name then. It also may come as a single file or comma or space delimited list of files.
         */
        return Arrays.asList(FILENAME_SPLIT_PATTERN.split(defaultConfigFile));
    }

    private List<String> getPropertyFilePaths(ServletContext servletContext) {
        // Check if multiple properties files defined by context parameter (delimited by commas and space characters).
        String allFilesNames = getContextParameterValue(servletContext,
                PROPERTIES_FILE_NAME_INIT_PARAM, PROPERTIES_FILE_NAME_INIT_PARAM_2);

        if (allFilesNames != null) {
            // This value is not trimmed, so leading whitespace produces an empty first path, which
            // then fails to load and is logged.
            String[] filesNames = FILENAME_SPLIT_PATTERN.split(allFilesNames);
            return Arrays.asList(filesNames);
        }

        return Collections.emptyList();
    }

    /**
     * Returns the value of the first of the given context parameters that is set, or {@code null}
     * if none is set or no servlet context is available.
     */
    private static String getContextParameterValue(ServletContext servletContext, String... contextParameterNames) {
        if (servletContext == null) {
            return null;
        }

        // Check if context parameter(s) has already defined(s)
        for (String parameterName : contextParameterNames) {
            String parameterValue = servletContext.getInitParameter(parameterName);
            if (parameterValue != null) {
                return parameterValue;
            }
        }

        // parameter was not defined
        return null;
    }

    private Map<String, String> loadProperties() {
        // With no properties files configured, the configuration is built with an empty map.
        if (this.propertyFilePaths.size() == 0) {
            return Collections.emptyMap();
        }

        Properties properties = new Properties();

        // Files are loaded into one Properties object in list order, so a key in a later file
        // overrides the same key from an earlier one. A file that cannot be opened or read is
        // logged and skipped, and loading goes on.
        for (String propertyFilePath : propertyFilePaths) {
            try (InputStream propertiesStream = resourceLoader.loadResource(propertyFilePath)) {
                properties.load(propertiesStream);
            }
            catch (Exception e) {
                if (log.isWarnEnabled()) {
                    log.warn(LogEvents.WARN.CONFIG_FILE_UNREADABLE, propertyFilePath);
                }
            }
        }

        // If every file failed or all were empty, the result is an immutable empty map.
        if (properties.size() == 0) {
            return Collections.emptyMap();
        }

        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map) properties;
        return result;
    }

    private ProxyConfig loadConfig(Map<String, String> properties) {
        List<ConfigurationSource> configurationSources = getConfigurationSources(properties);
        // A new builder is used on each load, and every configured path becomes one source in the
        // same order.
        return new SaxConfigurationBuilder().buildConfiguration(configurationSources);
    }

    private List<ConfigurationSource> getConfigurationSources(Map<String, String> properties) {
        List<ConfigurationSource> configurationSources = new ArrayList<>(configurationFilePaths.size());

        for (String configurationFilePath : configurationFilePaths) {
            configurationSources.add(new ConfigurationSource(this.resourceLoader, configurationFilePath, properties));
        }

        return configurationSources;
    }

}
