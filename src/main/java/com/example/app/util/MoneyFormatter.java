/*
 * Converts a decimal string to whole cents, then writes the yuan part four digits at a time from
 * the highest group down. Runs of zeros collapse into one 零, and the result ends with 角 and 分, or
 * with 整.
 */
package com.example.app.util;

import java.math.BigDecimal;

/**
 * Writes an amount such as "1024.50" in Chinese capital numerals: 壹仟零贰拾肆元伍角.
 */
public class MoneyFormatter {
    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    private static final String UNITS = "仟佰拾";
    private static final String[] GROUPS = {"", "万", "亿", "万亿"};

    public static String format(String amount) {
        // Throws ArithmeticException for a nonzero third decimal or a value beyond long range, and
        // NumberFormatException for text that is not a number.
        long cents = new BigDecimal(amount).movePointRight(2).longValueExact();
        long yuan = cents / 100;
        int jiao = (int) (cents / 10 % 10);
        int fen = (int) (cents % 10);
        StringBuilder builder = new StringBuilder();
        boolean zero = false;
        for (int group = GROUPS.length - 1; group >= 0; group--) {
            int part = (int) (yuan / (long) Math.pow(10000, group) % 10000);
            for (int i = 0, divisor = 1000; i < 4; i++, divisor /= 10) {
                int digit = part / divisor % 10;
                if (digit == 0) {
                    // A zero marks a pending 零 only once some digit has been written, so leading
                    // zeros print nothing. The flag also carries across groups: 10000001 gives
                    // 壹仟万零壹元整.
                    zero = builder.length() > 0;
                    continue;
                }
                if (zero) {
                    builder.append('零');
                    zero = false;
                }
                builder.append(DIGITS.charAt(digit)).append(i < 3 ? String.valueOf(UNITS.charAt(i)) : "");
            }
            if (part != 0) {
                builder.append(GROUPS[group]);
            }
        }
        if (builder.length() > 0) {
            builder.append('元');
        }
        if (jiao == 0 && fen == 0) {
            return builder.length() == 0 ? "零元整" : builder.append('整').toString();
        }
        if (jiao != 0) {
            builder.append(DIGITS.charAt(jiao)).append('角');
        } else if (builder.length() > 0) {
            // Reached with no 角 but some 分 after whole yuan: 1.05 becomes 壹元零伍分.
            builder.append('零');
        }
        if (fen != 0) {
            builder.append(DIGITS.charAt(fen)).append('分');
        }
        return builder.toString();
    }
}
