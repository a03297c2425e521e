/*
 * Adds three functions to the Guice multibound set of SoyFunction, so any injector built with this
 * module offers them to the template compiler together with other contributions to that set.
 */
package com.galdalor.portal.foundation.presentation.renderer.closure;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.template.soy.shared.restricted.SoyFunction;

/**
 * Registers the portal's own functions (parseInt, split, include) with the Closure template compiler.
 */
public class FoundationClosureModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder<SoyFunction> functions = Multibinder.newSetBinder(binder(), SoyFunction.class);
        functions.addBinding().to(ParseIntFunction.class);
        functions.addBinding().to(SplitFunction.class);
        functions.addBinding().to(IncludeFunction.class);
    }
}
