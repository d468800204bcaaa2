/* Stand-in for the host platform's main currency format: code, amount and price precision from settings. */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

public final class FmtInfoUtils {
    private FmtInfoUtils() {
    }

    /** "cs" currency code, "ap" amount precision, "pp" price precision. */
    public static Map<String, Object> getMainCurrencyFmt() {
        Map<String, Object> fmt = new HashMap<>();
        fmt.put("cs", System.getProperty("currency.main", "CNY"));
        fmt.put("ap", Integer.getInteger("currency.amtprecision", 2));
        fmt.put("pp", Integer.getInteger("currency.priceprecision", 2));
        return fmt;
    }
}
