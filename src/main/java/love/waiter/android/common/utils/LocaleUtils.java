package love.waiter.android.common.utils;

import android.content.res.Resources;

import java.util.Locale;

public class LocaleUtils {

    /**
     * The ISO-639-2 code of the language the app is shown in ("fra", "eng", ...), as the server
     * expects it for its localised values.
     */
    public static String getLanguageCode(Resources resources) {
        Locale locale = resources.getConfiguration().getLocales().get(0);
        return locale.getISO3Language();
    }
}
