package com.syvaria.common.util;

import java.util.Locale;

public class LocaleUtil {
    /**
     * The speech engine reads Chinese and English; other default languages get no TTS.
     */
    public static boolean isSupportLocale() {
        String language = Locale.getDefault().getLanguage();
        return language.equals(Locale.CHINESE.getLanguage())
                || language.equals(Locale.ENGLISH.getLanguage());
    }
}
