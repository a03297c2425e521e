package com.galdalor.portal.ptc.transform.request.impl;

import com.galdalor.portal.ptc.common.matching.PatternMatcher;
import com.galdalor.portal.ptc.common.matching.WildcardPatternMatcher;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.transform.request.AbstractRequestTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Moves certain POST parameters to the internal parameters holder.
 * Parameters to be moved are specified using the single parameter "parametersToMove".
 * The wildcards '*' and '?' can be used.
 * For example <tt>param*</tt> would move any post parameters starting with
 * the string "param" to the internal parameters.
 * If there are any existing internal parameters, they are kept in addition to
 * the newly added ones. Values of existing keys are <strong>not</strong> overwritten.
 */
public class MoveToInternalPostParamsTransformer extends AbstractRequestTransformer {

    public static final String POST_PARAMETERS = "parametersToMove";

    @Override
    public void transform(MutableProxyContext proxyContext, MutableProxyRequest proxyRequest) {
        PatternMatcher patternMatcher = new WildcardPatternMatcher();

        // The post parameter and internal parameter maps are changed in place, so both changes can
        // be seen by later code.
        Map<String, String[]> postParameters = proxyRequest.getPostParameters();
        Map<String, String[]> internalParameters = proxyContext.getInternalParameters();

        List<String> paramsToMovePatterns = getParameterValues(POST_PARAMETERS);

        // Collecting the names first avoids removing map entries while the entry set is still
        // being iterated, and contains() stops a name matched by several patterns from being moved
        // twice.
        List<String> paramsToMove = new ArrayList<String>();

        // Unlike the header transformer, there is no lowercasing here, so matching follows
        // WildcardPatternMatcher as is. Here getParameterValues is not null-checked.
        for (String paramPattern : paramsToMovePatterns) {
            //Loop over all post parameters for each pattern
            for (Map.Entry<String, String[]> postParamsEntry : postParameters.entrySet()) {
                String postParamName = postParamsEntry.getKey();

                if (patternMatcher.match(postParamName, paramPattern) && !paramsToMove.contains(postParamName)) {
                    paramsToMove.add(postParamName);
                }
            }
        }

        for (String paramName : paramsToMove) {
            String[] paramValues = postParameters.get(paramName);

            //For example, if "username" had a value of "userA" in the post parameters,
            //the value is moved to the internal parameters, AND the post parameter is
            //completely removed
            postParameters.remove(paramName);

            // Existing values come first: internal ["a"] plus post ["b"] gives ["a", "b"].
            if (! internalParameters.containsKey(paramName)) {
                //No need to "merge" with any existing values, just put the values in the
                //internal parameters
                internalParameters.put(paramName, paramValues);
            } else {
                //Merge with any existing values
                List<String> newInternalParamValues =
                        new ArrayList<String>(Arrays.asList(internalParameters.get(paramName)));

                newInternalParamValues.addAll(Arrays.asList(paramValues));
                internalParameters.put(paramName, newInternalParamValues.toArray(new String[0]));
            }
        }
    }
}
