/*
 * Names the keys and fixed values used with the app's default SharedPreferences and wraps reads
 * and writes of boolean and string entries. Every accessor opens the default preferences for the
 * given context, so all keys share one file. The writers use commit, which writes synchronously
 * and returns whether the write succeeded. The class also holds two colour palettes as hex
 * strings.
 */
package com.brivivex.katalkcapturer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

public class KatalkMoleSettings {
    // Global
    public static final String EXPLAIN_NOT_OPENED = "explain";
    public static final String FINGER_PRINT = "finger_print";
    public static final String IS_REVIEWED = "reviewed";
    public static final String REMOVE_VIEW = "remove_view";
    public static final String ACCOUNT_EMAIL = "account_email";
    public static final String APP_LIST = "app_list";
    public static final String CARD_MODE = "card_mode";
    public static final String CARD_MODE_RUNNING = "running_card_mode";
    public static final String TTS = "tts";
    public static final String CACHE_SIZE_KEY = "cache_size";

    public static final String CONFIG_REFRESH_AD_ON_DISMISS = "refresh_ad_on_dismiss";
    public static final String CONFIG_ADX_PAUSE_AUTO_REFRESH_BANNER = "pause_adx_banner";
    public static final String CONFIG_ADX_PAUSE_AUTO_REFRESH_DIALOG = "pause_adx_dialog";
    public static final String CONFIG_MEDIATION_BANNER_TYPE = "mediation_banner_type";
    public static final String CONFIG_MEDIATION_DIALOG_TYPE = "mediation_dialog_type_new";
    public static final String MEDIATION_MENUAL = "menual";
    public static final String MEDIATION_ADLIB = "adlib";
    public static final String MEDIATION_ADX = "adx";
    public static final String MEDIATION_ADMOB = "admob";

    public static final String DISABLE_FLOATING = "disable_floating";
    public static final String PREMIUM = "premium";

    // Color
    public static final String COLOR_KAKAO_GREY_BLUE = "#818b9c";
    public static final String COLOR_KAKAO = "#7b6368";
    /**
     * Eight hex digits include an alpha byte; here the alpha is zero, so the colour is fully
     * transparent.
     */
    public static final String COLOR_TRANSPARENT = "#00000000";

    /**
     * final fixes only the reference; both lists are mutable ArrayLists, so entries can change at
     * runtime. Each of the four text colours also appears in sBackgroundColors, so this list is a
     * subset of that one.
     */
    public static final ArrayList<String> sWhiteTextColors
            = new ArrayList<>(Arrays.asList("#6884b3", COLOR_KAKAO, "#002c42", COLOR_KAKAO_GREY_BLUE));
    public static final ArrayList<String> sBackgroundColors
            = new ArrayList<>(Arrays.asList("#002c42", "#6884b3", "#9abbd3", COLOR_KAKAO_GREY_BLUE, COLOR_KAKAO, "#84a49a", "#a5cdc0", "#9bbf5f", "#edaab2", "#e47885"));

    // For main settings
    public static final String SETTING_FLOATING_ONLY_ALERT = "ONLY_ALERT";
    public static final String SETTING_ALERT_SOUND = "ALERT_SOUND";
    public static final String SETTING_ALERT_VIBRATE = "ALERT_VIBRATE";
    public static final String SETTING_PASSWORD = "PASSWORD";
    public static final String SETTING_BACKGROUND = "BACKGROUND_COLOR";
    public static final String SETTING_FLOATING_BUTTON = "FLOATING_BUTTON";
    public static final String SETTING_RINGTONE = "RINGTONE";
    public static final String SETTING_ENABLE_LOCK = "ENABLE_LOCK";

    public static final String SETTING_NOTIFICATION = "NOTIFICATION";

    public static final String SETTING_KEYWORD_ALERT = "ENABLE_KEYWORD_ALERT";
    public static final String SETTING_ALERT_USER_RINGTONE = "USER_RINGTONE";
    public static final String SETTING_ADD_KEYWORD = "ADD_KEYWORD";

    public static final String SETTING_USER_ALERT = "ENABLE_USER_ALERT";
    public static final String SETTING_ADD_ALERT_USER = "ADD_ALERT_USER";
    public static final String SETTING_USER_BLOCK = "BLOCK_USER_MANAGEMENT";

    /**
     * Returns false when the key is absent. Like getEnable, it throws ClassCastException if the
     * key holds a value that is not a boolean.
     */
    public static boolean isEnable(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(key, false);
    }

    /**
     * commit blocks the calling thread until the write reaches disk, so a call on the main thread
     * waits for it. It returns false if the write fails.
     */
    public static boolean setEnable(Context context, String key, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static boolean getEnable(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(key, defaultValue);
    }

    /**
     * An absent key yields defaultValue; an entry under the key that is not a string throws
     * ClassCastException.
     */
    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(key, defaultValue);
    }

    /**
     * Putting a null value removes the key, so a later getString returns the caller's default.
     */
    public static boolean setString(Context context, String key, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);

        return editor.commit();
    }
}
