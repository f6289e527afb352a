/*
 * Validates Chinese names by pattern and 18-digit ID numbers by shape, birth date and check
 * character.
 */
package com.lorritor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 身份证姓名与号码的校验
 */
public class IDCard {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * 中文姓名：两个以上汉字，少数民族姓名可用间隔号 · 分开
     */
    public static boolean isChinaName(String name) {
        // Accepts two or more CJK characters, or groups of them joined by · or •, up to 30
        // characters; e.g. 张三 passes and 张 fails.
        return name != null && name.length() <= 30 && name.matches("[\\u4e00-\\u9fa5]{2,}|[\\u4e00-\\u9fa5]+([·•][\\u4e00-\\u9fa5]+)+");
    }

    /**
     * 18 位身份证号：出生日期真实且不晚于今天，最后一位校验码正确
     */
    public static boolean isValidate(String number) {
        // Shape check first: a nonzero first digit, 16 more digits, then a digit or X in either
        // case.
        if (number == null || !number.matches("[1-9]\\d{16}[\\dXx]")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Strict parsing rejects dates such as 19990230 instead of rolling them over into March.
        format.setLenient(false);
        try {
            if (format.parse(number.substring(6, 14)).after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * WEIGHTS[i];
        }
        // The weighted sum mod 11 picks the check character, e.g. a remainder of 0 needs 1 and a
        // remainder of 2 needs X.
        return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(number.charAt(17));
    }
}
