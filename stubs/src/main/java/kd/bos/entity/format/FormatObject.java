/* Stand-in for the host platform's format settings of a user (number, currency, date, time). */
package kd.bos.entity.format;

public class FormatObject {
    private final NumberFormatSetting numberFormat = new NumberFormatSetting();
    private final CurrencyFormatSetting currencyFormat = new CurrencyFormatSetting();
    private final String datePattern = System.getProperty("format.date", "yyyy-MM-dd");
    private final String timePattern = System.getProperty("format.datetime", "yyyy-MM-dd HH:mm:ss");

    public NumberFormatSetting getNumberFormat() {
        return numberFormat;
    }

    public CurrencyFormatSetting getCurrencyFormat() {
        return currencyFormat;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public String getTimePattern() {
        return timePattern;
    }

    public static class NumberFormatSetting {
        private int minimumFractionDigits = 2;

        public int getMinimumFractionDigits() {
            return minimumFractionDigits;
        }

        public void setMinimumFractionDigits(int minimumFractionDigits) {
            this.minimumFractionDigits = minimumFractionDigits;
        }
    }

    public static class CurrencyFormatSetting extends NumberFormatSetting {
        private String currencyNumber = System.getProperty("currency.main", "CNY");
        private String currencySymbols = System.getProperty("currency.sign", "¥");

        public String getCurrencyNumber() {
            return currencyNumber;
        }

        public void setCurrencyNumber(String currencyNumber) {
            this.currencyNumber = currencyNumber;
        }

        public String getCurrencySymbols() {
            return currencySymbols;
        }

        public void setCurrencySymbols(String currencySymbols) {
            this.currencySymbols = currencySymbols;
        }
    }
}
