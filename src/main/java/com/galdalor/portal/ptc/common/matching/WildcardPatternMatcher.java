/*
 * Matches text against patterns in which '*' stands for any run of characters, including none. A
 * pattern without '*' needs exact equality; any other is collapsed by canonicalizePattern and
 * split into literal segments by getParts, then checked for anchored first and last segments and
 * for all segments appearing in order.
 */
package com.galdalor.portal.ptc.common.matching;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A PatternMatcher that supports wildcard (*) patterns.
 *
 *
 */
public class WildcardPatternMatcher implements PatternMatcher {

    /**
     * Matches text against wildcard pattern.
     * @param pattern wildcard
     */
    public boolean match(String text, String pattern) {

        if (text == null && pattern == null) {
            return true;
        }
        if (text == null || pattern == null) {
            return false;
        }

        if (pattern.indexOf('*') == -1) {
            return pattern.equals(text);
        }
        pattern = canonicalizePattern(pattern);
        // A pattern not starting with '*' anchors its first segment to the start of the text; a
        // pattern not ending with '*' anchors its last segment to the end.
        boolean firstMustMatch = pattern.charAt(0) != '*';
        boolean lastMustMatch = pattern.charAt(pattern.length() - 1) != '*';
        List<String> parts = getParts(pattern);

        if (firstMustMatch) {
            String firstPart = parts.get(0);
            if (!text.startsWith(firstPart)) {
                return false;
            }
        }
        if (lastMustMatch) {
            String lastPart = parts.get(parts.size() - 1);
            if (!text.endsWith(lastPart)) {
                return false;
            }
        }
        // Each segment is searched from just past the previous hit, which enforces order: "a*b*c"
        // matches "axbyc" (a at 0, b at 2, c at 4) but not "acb". Pattern "*" yields no segments
        // and so matches any text.
        int index = 0;
        for (Iterator<String> iter = parts.iterator(); iter.hasNext();) {
            String part = iter.next();

            int pos = text.indexOf(part, index);
            if (pos == -1) {
                return false;
            }
            index = pos + part.length();
        }
        return true;
    }

    /**
     * Removes consecutive wildcards (*) into a single one.
     *
     * @param pattern
     *
     */
    String canonicalizePattern(String pattern) {
        // A character is kept unless it is a '*' followed by another '*', and the last character
        // is always appended, so "a**b" becomes "a*b" and "a**" becomes "a*"; match only calls
        // this with a pattern containing '*', so it is never empty.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < pattern.length() - 1; i++) {
            char c1 = pattern.charAt(i);
            char c2 = pattern.charAt(i + 1);
            if (c1 == '*') {
                if (c2 == '*') {
                    continue;
                }
                result.append(c1);
            } else {
                result.append(c1);
            }
        }
        result.append(pattern.charAt(pattern.length() - 1));
        return result.toString();
    }

    /**
     * Splits the wildcard pattern into a list of segments.
     *
     * @param pattern
     * @return the parts
     */
    List<String> getParts(String pattern) {
        if (pattern == null) {
            return new ArrayList<String>();
        }

        // One leading and one trailing '*' are stripped first, so "*ab*cd*" splits into ["ab",
        // "cd"] with no empty segments at the ends.
        if (pattern.length() > 0 && pattern.charAt(0) == '*') {
            pattern = pattern.substring(1);
        }
        if (pattern.length() > 0 && pattern.charAt(pattern.length() - 1) == '*') {
            pattern = pattern.substring(0,pattern.length() - 1);
        }

        List<String> parts = new ArrayList<String>();
        int length = pattern.length();
        StringBuffer currentPart = new StringBuffer();
        for (int i = 0; i < length; i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                parts.add(currentPart.toString());
                currentPart = new StringBuffer();
            } else {
                currentPart.append(c);
            }
        }
        if (currentPart.length() > 0) {
            parts.add(currentPart.toString());
        }
        return parts;
    }
}
