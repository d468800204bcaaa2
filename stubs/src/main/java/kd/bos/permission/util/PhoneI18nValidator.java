/* Stand-in for the host platform's phone number check: optional "+", country code and 5 to 15 digits. */
package kd.bos.permission.util;

public class PhoneI18nValidator {
    private final String errorMsg;

    public PhoneI18nValidator(String phone, boolean required) {
        String p = phone == null ? "" : phone.replaceAll("[\\s-]", "");
        if (p.isEmpty()) {
            errorMsg = required ? "手机号码不能为空。" : null;
        } else if (!p.matches("\\+?[0-9]{5,15}")) {
            errorMsg = String.format("手机号码“%s”格式不正确。", phone);
        } else {
            errorMsg = null;
        }
    }

    /** Null when the number is fine. */
    public String getErrorMsg() {
        return errorMsg;
    }
}
