/*
 * Checks ItemUtils' name rules through its static methods: the validity check, which also takes
 * the host name, and the case-sensitive reserved-word list.
 */
package com.galdalor.portal.foundation.commons.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules item names are checked against when items are created or imported.
 */
public class ItemUtilsTest {

    private static final String HOST = "[BBHOST]";

    @Test
    public void namesAreCheckedAgainstWhitelistAndLength() {
        // Letters, digits, hyphen, underscore, spaces and parentheses are all accepted.
        assertTrue(ItemUtils.isNameStringValid("my-portal_2 (new)", HOST));
        // The host name passed as the second argument is accepted as a name although it contains
        // brackets.
        assertTrue(ItemUtils.isNameStringValid(HOST, HOST));
        assertFalse(ItemUtils.isNameStringValid("a/b", HOST));
        assertFalse(ItemUtils.isNameStringValid("..", HOST));
        // A name of exactly MAX_STRING_LENGTH characters fails while one character fewer passes,
        // so the limit is exclusive.
        assertFalse(ItemUtils.isNameStringValid(repeat('a', ItemUtils.MAX_STRING_LENGTH), HOST));
        assertTrue(ItemUtils.isNameStringValid(repeat('a', ItemUtils.MAX_STRING_LENGTH - 1), HOST));
    }

    @Test
    public void reservedWordsAreCaseSensitive() {
        assertTrue(ItemUtils.isNameInBlackList("login"));
        assertFalse(ItemUtils.isNameInBlackList("Login"));
    }

    /**
     * new char[times] holds only '\0' characters, and replacing each one gives c repeated;
     * repeat('a', 3) yields "aaa".
     */
    private static String repeat(char c, int times) {
        return new String(new char[times]).replace('\0', c);
    }
}
