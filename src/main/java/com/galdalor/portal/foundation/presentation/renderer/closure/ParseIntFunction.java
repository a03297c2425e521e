/*
 * Provides the Soy function parseInt(text), which converts one string argument to an integer both
 * in server rendering and in compiled JavaScript.
 */
package com.galdalor.portal.foundation.presentation.renderer.closure;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.google.template.soy.data.SoyData;
import com.google.template.soy.data.restricted.StringData;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcFunction;
import com.google.template.soy.shared.restricted.SoyJavaRuntimeFunctionUtils;
import com.google.template.soy.tofu.restricted.SoyTofuFunction;

import java.util.List;
import java.util.Set;

@Singleton
public class ParseIntFunction implements SoyTofuFunction, SoyJsSrcFunction {

    @Override
    public String getName() {
        return "parseInt";
    }

    @Override
    public Set<Integer> getValidArgsSizes() {
        return ImmutableSet.of(1);
    }

    @Override
    public SoyData computeForTofu(List<SoyData> args) {

        // The argument must be a StringData; Integer.parseInt rejects non-numeric text such as
        // "12px" with NumberFormatException.
        String string = ((StringData) args.get(0)).getValue();
        int integer = Integer.parseInt(string);
        return SoyJavaRuntimeFunctionUtils.toSoyData(integer);
    }

    /**
     * Passes radix 10 so a value such as "08" reads as 8; the resulting call has top precedence.
     */
    @Override
    public JsExpr computeForJsSrc(List<JsExpr> args) {
        return new JsExpr("parseInt(" + args.get(0).getText() + ",10)", Integer.MAX_VALUE);
    }
}
