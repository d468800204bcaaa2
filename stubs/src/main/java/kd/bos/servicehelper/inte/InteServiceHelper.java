/* Stand-in for the host platform's language and format service: languages and formats from settings. */
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public final class InteServiceHelper {
    private InteServiceHelper() {
    }

    /** The system's default language; setting "lang.default". */
    public static String getDefaultLangNumber() {
        return System.getProperty("lang.default", Lang.defaultLang().name());
    }

    /** The language a user works in: every user uses the default language. */
    public static EnabledLang getUserLang(Long userId) {
        String number = getDefaultLangNumber();
        return new EnabledLang(number, number);
    }

    public static FormatObject getUserFormat(Long userId) {
        return FormatFactory.getFormat(userId);
    }
}
