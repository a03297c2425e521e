package com.galdalor.portal.foundation.presentation.renderer.mustache;

import com.samskivert.mustache.Mustache;

import java.io.InputStreamReader;
import java.io.Reader;

import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Loads Mustache templates through the Spring resource loader, with
 * support for prefix and suffix
 * 
 *
 */
public class MustacheTemplateLoader implements ResourceLoaderAware,
		Mustache.TemplateLoader {

	private static final String DEFAULT_ENCODING = "UTF-8";

	private String prefix = "";
	private String suffix = "";

	private ResourceLoader resourceLoader;

	@Override
	public void setResourceLoader(ResourceLoader pResourceLoader) {
		resourceLoader = pResourceLoader;
	}

	public void setPrefix(String pPrefix) {
		prefix = pPrefix;
	}

	public void setSuffix(String pSuffix) {
		suffix = pSuffix;
	}

	@Override
	/**
	 * Locates the specific view template as a Spring resource
	 * and returns a {@link Reader}, or null if it does not exist.
	 */
	public Reader getTemplate(String name) throws Exception {
		// Prefix and suffix are added only when absent, so names given with or without them
		// resolve to the same resource; an empty prefix or suffix leaves the name unchanged.
		if (!name.startsWith(prefix)) {
			name = prefix + name;
		}

		if (!name.endsWith(suffix)) {
			name = name + suffix;
		}

		Resource resource = resourceLoader.getResource(name);

		// A missing resource yields null instead of an exception; callers must check for it.
		if (resource.exists()){
			return new InputStreamReader(resource.getInputStream(),
					DEFAULT_ENCODING);
		}else{
			return null;
		}
	}
}
