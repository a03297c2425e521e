/*
 * Provides the Soy function split(text, separator), which splits one string by a literal separator
 * into a list, on the server and in compiled JavaScript.
 */
package com.galdalor.portal.foundation.presentation.renderer.closure;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.google.template.soy.data.SoyData;
import com.google.template.soy.data.restricted.StringData;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcFunction;
import com.google.template.soy.tofu.restricted.SoyTofuFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

@Singleton
public class SplitFunction implements SoyTofuFunction, SoyJsSrcFunction {

    @Override
    public String getName() {
        return "split";
    }

    @Override
    public Set<Integer> getValidArgsSizes() {
        return ImmutableSet.of(2);
    }

    @Override
    public SoyData computeForTofu(List<SoyData> args) {
        // Both arguments must be StringData values; any other type fails these casts.
        String bigString = ((StringData) args.get(0)).getValue();
        String separator = ((StringData) args.get(1)).getValue();
        // The separator is quoted, so characters like "." or "|" are matched literally, as JS split
        // treats a string; trailing empty parts are kept, as in JS.
        String[] split = bigString.split(Pattern.quote(separator), -1);

        // For example "a..b." split by "." gives the list "a", "", "b", "".
        return SoyData.createFromExistingData(Arrays.asList(split));
    }

    @Override
    public JsExpr computeForJsSrc(List<JsExpr> args) {
        // A receiver with lower precedence is parenthesized so .split binds to the whole
        // expression, such as "(a + b).split(sep)".
        String bigString = args.get(0).getPrecedence() == Integer.MAX_VALUE ? args.get(0).getText()
                : "(" + args.get(0).getText() + ")";

        String separator = args.get(1).getText();
        // The separator expression is passed unchanged, and the resulting call has top precedence.
        return new JsExpr(bigString + ".split(" + separator + ")", Integer.MAX_VALUE);
    }
}
