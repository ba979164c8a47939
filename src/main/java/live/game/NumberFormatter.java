/*
 * Formats numbers for display. Money is held in hundredths and divided by 100 before formatting,
 * and discounts are held in tenths. Counts are shortened with w/e suffixes or capped at 99+. The
 * money and discount methods all go through formatDecimal, which uses DecimalFormat's default
 * half-even rounding.
 */
package live.game;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class NumberFormatter {

    /**
     * 统一处理数字格式化
     */
    public static String formatDecimal(BigDecimal bigDecimal, String pattern) {
        // Only a value whose toString is exactly "0" is caught here. So new BigDecimal(0.0)
        // returns "0.00" whatever the pattern, while a scaled zero such as 0.00 goes on to the
        // formatter.
        if (bigDecimal == null || "0".equals(bigDecimal.toString())) {
            return "0.00";
        }
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(bigDecimal);
    }

    /** 格式化金额：分 -> 元（两位小数），为0返回"0" */
    public static String formatMoney(double amount) {
        if (amount == 0) return "0";
        // Example: 12345 becomes 123.45 and prints "123.45". The zero check above returns "0"
        // where formatDecimal would give "0.00".
        return formatDecimal(new BigDecimal((double) amount / 100), "0.00");
    }

    /** 格式化金额：保留两位小数，带千分位 */
    public static String formatMoneyWithComma(double amount) {
        // There is no zero check here, so 0 prints "0.00", and 12345678 prints "123,456.78".
        return formatDecimal(new BigDecimal((double) amount / 100), "###,##0.00");
    }

    /** 格式化金额：不保留小数，带千分位，为0返回"0" */
    public static String formatMoneyWhole(double amount) {
        if (amount == 0) return "0";
        // Example: 150050 is 1500.5, which prints "1,500" with no fraction digits under half-even
        // rounding.
        return formatDecimal(new BigDecimal(amount / (double) 100), "###,###");
    }

    /** 格式化金额：最多两位小数（带千分位），为0返回"0" */
    public static String formatMoneyPrecise(double amount) {
        if (amount == 0) return "0";
        // Trailing zeros are dropped: 150050 prints "1,500.5" and 150000 prints "1,500".
        return formatDecimal(new BigDecimal(amount / (double) 100), "###,###.##");
    }

    /** 格式化折扣：88 -> 8.8折 */
    public static String formatDiscount(int amount) {
        // Example: 88 gives 8.8 and prints "8.8折". 0 hits formatDecimal's zero check and prints
        // "0.00折".
        return formatDecimal(new BigDecimal((float) amount / (float) 10), "0.0") + "折";
    }

    /** 格式化数字为紧凑格式：10000 -> 1.0w，100000000 -> 1.0e */
    public static String formatCountCompact(int count) {
        String result = "";
        // Negative counts show "0", and counts below 10000 show the plain number. 12345 prints
        // "1.2w" and 150000000 prints "1.5e".
        if (count < 0) {
            result = "0";
        } else if (count < 10000) {
            result = count + "";
        } else if (count < 100000000) {
            DecimalFormat decimalFormat = new DecimalFormat("#.0");
            result = decimalFormat.format((double) count * 1.0 / 10000) + "w";
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("#.0");
            result = decimalFormat.format((double) count * 1.0 / 100000000) + "e";
        }
        return result;
    }

    /** 格式化数字为紧凑格式+后缀：10000 -> 1.0w+，100000000 -> 1.0e+ */
    public static String formatCountPlus(int count) {
        String result = "";
        if (count < 0) {
            result = "0";
        } else if (count < 10000) {
            result = count + "";
        } else if (count < 100000000) {
            DecimalFormat decimalFormat = new DecimalFormat("#.0");
            result = decimalFormat.format((double) count * 1.0 / 10000) + "w+";
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("#.0");
            result = decimalFormat.format((double) count * 1.0 / 100000000) + "e+";
        }
        return result;
    }

    /** 格式化角标数字：超过99显示 99+ */
    public static String formatBadgeCount(int count) {
        String result = "";
        if (count < 0) {
            result = "0";
        } else if (count >= 0 && count < 100) {
            result = count + "";
        } else {
            result = "99+";
        }
        return result;
    }

    /** 格式化角标数字：超过99显示 99+ */
    public static String formatBadgeCountShort(int count) {
        String result = "";
        if (count < 0) {
            result = "0";
        } else if (count >= 0 && count < 100) {
            result = count + "";
        } else {
            result = "99+";
        }
        return result;
    }
}
