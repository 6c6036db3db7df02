/*
 * Holds one process-wide language tag and uses it to give contexts a locale override.
 * setLanguageTag stores the tag, and wrapContext maps it through a fixed table to a Locale,
 * returning a configuration context with that locale and its layout direction. For "system", an
 * unknown tag, or a failure while building the context, wrapContext returns the base context
 * unchanged.
 */
package com.cmcc.travelerdialer.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class DialerLocaleManager {

    private static final String TAG = "DialerLocaleManager";
    private static final DialerLocaleManager INSTANCE = new DialerLocaleManager();

    /**
     * "system" means no override; while it is set, wrapContext hands contexts back as they are.
     */
    private String languageTag = "system";

    private DialerLocaleManager() {
    }

    public static DialerLocaleManager getInstance() {
        return INSTANCE;
    }

    private Locale mapLanguageTagToLocale(String languageTag) {
        // Lowercasing with Locale.ROOT makes matching case-insensitive, so "EN-US" and "en-us"
        // both give English; any tag not listed, such as "de", returns null.
        String tag = languageTag.toLowerCase(Locale.ROOT);
        switch (tag) {
            case "en":
            case "en-us":
            case "en-gb":
                return Locale.ENGLISH;
            case "zh-hans":
            case "zh-cn":
            case "zh":
                return Locale.SIMPLIFIED_CHINESE;
            case "fr":
            case "fr-fr":
                return Locale.FRENCH;
            case "es":
            case "es-es":
                return new Locale("es", "");
            case "arabic":
            case "ar":
            case "ar-sa":
            case "ar-eg":
            case "阿拉伯语":
                return new Locale("ar");
            default:
                return null;
        }
    }

    public String getLanguageTag() {
        return languageTag;
    }

    public void setLanguageTag(String languageTag) {
        // Null or empty input falls back to "system" instead of being stored.
        this.languageTag = TextUtils.isEmpty(languageTag) ? "system" : languageTag;
        Log.i(TAG, "Language tag set to: " + this.languageTag);
    }

    public Context wrapContext(Context base) {
        if (base == null) {
            return null;
        }
        String tag = languageTag;
        // The comparison ignores case, so "System" also disables the override.
        if ("system".equalsIgnoreCase(tag)) {
            return base;
        }
        Locale locale = mapLanguageTagToLocale(tag);
        if (locale == null) {
            Log.w(TAG, "Unsupported language tag: " + tag + ", fallback to system");
            return base;
        }
        try {
            // Copying the base configuration keeps every other setting; only locale and layout
            // direction change, so Arabic also switches layout to right-to-left.
            Configuration config = new Configuration(base.getResources().getConfiguration());
            config.setLocale(locale);
            config.setLayoutDirection(locale);
            return base.createConfigurationContext(config);
        } catch (Exception e) {
            Log.e(TAG, "wrapContext failed, fallback to base context", e);
            return base;
        }
    }

}
