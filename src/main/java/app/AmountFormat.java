package app;

/**
 * 订单图里输赢金额的正负与显示方。
 */
public abstract class AmountFormat {
    /** The banker's amount as is, or the customer's side of it when reverse. */
    public static long signedAmount(long cents, boolean reverse) {
        return reverse ? -cents : cents;
    }

    public static String formatAmount(long cents, boolean reverse, String suffix) {
        long amount = signedAmount(cents, reverse);
        return (amount > 0 ? "+" : "") + MoneyFormatter.formatCents(amount) + suffix;
    }

    public static String modeLabel(boolean reverse) {
        return reverse ? "客户输赢" : "庄家输赢";
    }
}
