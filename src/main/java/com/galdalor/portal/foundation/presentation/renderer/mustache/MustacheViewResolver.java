package com.galdalor.portal.foundation.presentation.renderer.mustache;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.Reader;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.AbstractTemplateViewResolver;
import org.springframework.web.servlet.view.AbstractUrlBasedView;

/**
 * A Mustache view resolver implementation, building a
 * {@link MustacheView}.
 *
 */
public class MustacheViewResolver extends AbstractTemplateViewResolver implements
		InitializingBean {

	@Autowired
	private MustacheTemplateLoader mustacheTemplateLoader;

	private Mustache.Compiler compiler;

	public MustacheViewResolver() {
		setViewClass(requiredViewClass());
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// The loader shares the resolver's prefix and suffix, so view URLs and partial names
		// resolve the same way; this must run before the compiler is built.
		mustacheTemplateLoader.setPrefix(getPrefix());
		mustacheTemplateLoader.setSuffix(getSuffix());

		// apply the template loader so partials can be resolved
		compiler = Mustache.compiler().withLoader(mustacheTemplateLoader);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Class requiredViewClass() {
		return MustacheView.class;
	}

	/**
	 * This implementation builds a Mustache template by loading it
	 * through the template loader.
	 */
	@Override
	protected AbstractUrlBasedView buildView(String viewName) throws Exception {
		MustacheView view = (MustacheView) super.buildView(viewName);

		// The view URL already carries prefix and suffix, so the loader does not add them again.
		Reader reader = mustacheTemplateLoader.getTemplate(view.getUrl());

		// When no template is found the view is still returned, without a template.
		if (reader != null){
			Template template=compiler.compile(reader);
			view.setTemplate(template);
		}
		return view;
	}


	/**
	 * This implementation builds a Mustache template by compiling
	 * the template string passed in the parameter
	 */
	public View buildTemplateView(String stringTemplate) throws Exception {
		// No view name is given; the view is wired through the bean factory by hand instead of by
		// the normal resolver path.
		MustacheView view = (MustacheView)super.buildView(null);

		view = (MustacheView) getApplicationContext().getAutowireCapableBeanFactory().initializeBean(view, null);


		// A separate compiler with an empty default value, so missing variables render as empty
		// text; it has no loader, so partials cannot be resolved here.
		Mustache.Compiler templateCompiler = Mustache.compiler().defaultValue("");

		Template template=templateCompiler.compile(stringTemplate);
		view.setTemplate(template);

		return view;

	}

}
