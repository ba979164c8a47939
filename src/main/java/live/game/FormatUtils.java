/*
 * Turns BigDecimal values, discount numbers and cent amounts into display strings through
 * DecimalFormat patterns, with formatDecimal as the shared step that maps null and a plain zero to
 * "0.00".
 */
package live.game;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * View格式化工具类
 */
public class FormatUtils {
   /**
     * 格式化一个BigDecimal类型
     */
    public static String formatDecimal(BigDecimal decimal, String pattern) {
        // Only a value whose string is exactly "0" matches here; BigDecimal.valueOf(0, 2) prints
        // "0.00" and goes through the pattern instead.
        if (decimal == null || "0".equals(decimal.toString())) {
            return "0.00";
        } else {
            DecimalFormat decim = new DecimalFormat(pattern);
            String decGeString = decim.format(decimal);
            return decGeString;
        }

    }

    /**
     * 格式化活动Tag
     * <p/>
     * Input 75 | Output 7.5折
     */
    public static String formatDiscount(int discount) {
        // With pattern "0.0", 75 becomes 7.5 and gives "7.5折", while 0 makes a BigDecimal printing
        // "0" and so gives "0.00折".
        float number = discount / 10f;
        BigDecimal decimal = new BigDecimal(number);

        String pattern = "0.0";
        String result = formatDecimal(decimal, pattern);
        return result + "折";
    }

    /**
     * 格式化金额
     * <p/>
     * Input  1300 | Output 13.00
     * Input -1300 | Output 13.00
     */
    public static String formatMoney(long source) {
        // Scale 2 treats the argument as hundredths and the sign is dropped, so 123456789 gives
        // "1,234,567.89" with the default locale's separators.
        BigDecimal decimal = BigDecimal.valueOf(Math.abs(source), 2);

        String pattern = "###,##0.00";
        String result = formatDecimal(decimal, pattern);
        return result;
    }
}
