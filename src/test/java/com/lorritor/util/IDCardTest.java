/*
 * Checks IDCard's name rule and ID-number rule against fixed strings that must pass or fail.
 */
package com.lorritor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IDCardTest {

    @Test
    public void chineseNamesOfTwoOrMoreCharactersPass() {
        assertTrue(IDCard.isChinaName("张三"));
        assertTrue(IDCard.isChinaName("欧阳娜娜"));
        // A middle dot between parts of a name is accepted, but not at the start; a digit, Latin
        // letters, a single character or an empty string fail.
        assertTrue(IDCard.isChinaName("阿卜杜·艾则孜"));
        assertFalse(IDCard.isChinaName("张"));
        assertFalse(IDCard.isChinaName("Zhang San"));
        assertFalse(IDCard.isChinaName("张3"));
        assertFalse(IDCard.isChinaName("·张三"));
        assertFalse(IDCard.isChinaName(""));
    }

    @Test
    public void numbersNeedARealBirthDateAndTheirCheckDigit() {
        assertTrue(IDCard.isValidate("110105199208156228"));
        assertTrue(IDCard.isValidate("11010519900307451X"));
        // A lower-case x as the final character is accepted like X.
        assertTrue(IDCard.isValidate("11010519900307451x"));
        // This number differs from the first only in its last digit, so the check digit alone
        // makes it fail.
        assertFalse(IDCard.isValidate("110105199208156227"));
        // The 30th of February is refused, as are a 2099 birth year, a 17-character number and a
        // number starting with 0.
        assertFalse(IDCard.isValidate("110105199202306221"));
        assertFalse(IDCard.isValidate("110105209908156225"));
        assertFalse(IDCard.isValidate("11010519920815622"));
        assertFalse(IDCard.isValidate("010105199208156224"));
    }
}
