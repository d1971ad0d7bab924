/*
 * Formats a cent count as a plain decimal string with trailing zeros dropped; for example 1250
 * gives "12.5" and 100 gives "1".
 */
package app;

import java.math.BigDecimal;

public abstract class MoneyFormatter {
    public static String formatCents(long cents) {
        return BigDecimal.valueOf(cents, 2).stripTrailingZeros().toPlainString();
    }
}
