/* Stand-in for the host platform's format factory: java.text formats built from a user's format settings. */
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class FormatFactory {
    private FormatFactory() {
    }

    /** The format settings of a user: the host's defaults, one fresh copy per call. */
    public static FormatObject getFormat(Long userId) {
        return new FormatObject();
    }

    public static IFormat get(FormatTypes type) {
        switch (type) {
            case Date:
                return fo -> new SimpleDateFormat(fo.getDatePattern());
            case Time:
                return fo -> new SimpleDateFormat(fo.getTimePattern());
            case Currency:
                return fo -> {
                    DecimalFormat f = number(fo.getCurrencyFormat());
                    f.setPositivePrefix(fo.getCurrencyFormat().getCurrencySymbols());
                    f.setNegativePrefix("-" + fo.getCurrencyFormat().getCurrencySymbols());
                    return f;
                };
            default:
                return fo -> number(fo.getNumberFormat());
        }
    }

    private static DecimalFormat number(FormatObject.NumberFormatSetting s) {
        DecimalFormat f = new DecimalFormat("#,##0.##########", DecimalFormatSymbols.getInstance(Locale.ROOT));
        f.setMinimumFractionDigits(s.getMinimumFractionDigits());
        return f;
    }
}
