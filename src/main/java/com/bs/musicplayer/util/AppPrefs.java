/*
 * Static getters and setters for app settings, all kept in one private SharedPreferences file.
 * Each setter writes one key with apply(), and each getter reads the same key with a fixed
 * default, so no value needs to be written before it is read. AlarmReceiver writes the alarm
 * switch and time, and NoisyAudioStreamReceiver reads the headset flag.
 */
package com.bs.musicplayer.util;

import android.content.Context;

public final class AppPrefs {
    /**
     * Public so other code can open the same file. Renaming it would leave every saved setting
     * unread under the old name.
     */
    public static final String PREFERENCES_FILE = "SHARE_PREFERENCES";
    /**
     * The key strings are the stored identifiers. Renaming one makes existing installs fall back
     * to that key's default.
     */
    private static final String KEY_RECENT_SONG_COUNT = "PREF_NUM_SONG_OF_RECENTLY";
    private static final String KEY_PLAYLIST_LIST = "PREF_LIST_PLAYLIST";
    private static final String KEY_NOTIFICATION_REQUEST = "SHARE_REQ_NOTIFI";
    private static final String KEY_FIRST_HEADSET = "PREF_FIRST_HEADSET";
    private static final String KEY_HEADSET = "PREF_HEADSET";
    private static final String KEY_EQUALIZER_SWITCH = "PREF_SWITCH_EQUALIZER";
    private static final String KEY_ALARM_SWITCH = "PREF_SWITCH_ALARM";
    private static final String KEY_ALARM_TIME = "PREF_TIME_ALARM";
    private static final String KEY_OLD_TIMER = "PREF_OLD_TIMER";
    private static final String KEY_LANGUAGE = "SHARE_LANGUAGE";

    private static final String KEY_LIST_THEME = "SHARE_LIST_THEME";
    private static final String KEY_SORT_SONG_BY = "PREF_SORT_SONG_BY";
    private static final String KEY_SORT_SONG_ORDER = "PREF_SORT_SONG_ORDER";

    /**
     * Stores the int as given, with no range check.
     */
    private static void setNotificationRequest(Context context, int isSend) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_NOTIFICATION_REQUEST, isSend)
                .apply();
    }

    /**
     * Returns 1 when nothing has been stored.
     */
    private static int getNotificationRequest(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(KEY_NOTIFICATION_REQUEST, 1);
    }

    private static void setListTheme(Context context, String list_theme) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LIST_THEME, list_theme)
                .apply();
    }

    /**
     * Returns null when no theme was saved, so callers must handle null.
     */
    private static String getListTheme(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString(KEY_LIST_THEME, null);
    }

    private static void setLanguage(Context context, String language) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LANGUAGE, language)
                .apply();
    }

    /**
     * Returns null when no language was saved, so callers must treat null as no choice.
     */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, null);
    }

    /**
     * The sort code is stored as given. Valid codes are not checked here.
     */
    public static void setSortSongBy(Context context, int sort_by) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit().putInt(KEY_SORT_SONG_BY, sort_by)
                .apply();
    }

    /**
     * Defaults to 1 when unset.
     */
    public static int getSortSongBy(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(KEY_SORT_SONG_BY, 1);
    }

    public static void setSortSongOrder(Context context, int sort_order) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit().putInt(KEY_SORT_SONG_ORDER, sort_order) .apply();
    }

    /**
     * Defaults to 1 when unset, the same default as the sort field.
     */
    public static int getSortSongOrder(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(KEY_SORT_SONG_ORDER, 1);
    }

    private static void setRecentSongCount(Context context, int count) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_RECENT_SONG_COUNT, count)
                .apply();
    }

    /**
     * Defaults to 20 when no count was saved.
     */
    private static int getRecentSongCount(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(KEY_RECENT_SONG_COUNT, 20);
    }

    public static void setPlaylistList(Context context, String string) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PLAYLIST_LIST, string)
                .apply();
    }

    /**
     * Returns an empty string rather than null when nothing was saved, so callers can parse the
     * result without a null check.
     */
    public static String getPlaylistList(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString(KEY_PLAYLIST_LIST, "");
    }

    public static void setFirstHeadset(Context context, boolean option) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_FIRST_HEADSET, option)
                .apply();
    }

    /**
     * Defaults to false when unset.
     */
    private static boolean getFirstHeadset(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getBoolean(KEY_FIRST_HEADSET, false);
    }

    private static void setHeadset(Context context, boolean option) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HEADSET, option)
                .apply();
    }

    /**
     * Defaults to true, so NoisyAudioStreamReceiver acts on noisy events until false is stored.
     */
    public static boolean getHeadset(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getBoolean(KEY_HEADSET, true);
    }

    public static void setEqualizerSwitch(Context context, boolean option) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_EQUALIZER_SWITCH, option)
                .apply();
    }

    /**
     * Defaults to false, so the equalizer switch reads off on a fresh install.
     */
    public static boolean getEqualizerSwitch(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getBoolean(KEY_EQUALIZER_SWITCH, false);
    }

    /**
     * apply() returns before the disk write ends, but a later getter in the same process already
     * sees the new value, which AlarmReceiver relies on.
     */
    public static void setAlarmSwitch(Context context, boolean option) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ALARM_SWITCH, option)
                .apply();
    }

    /**
     * Defaults to false, so AlarmReceiver pauses only after true has been stored.
     */
    public static boolean getAlarmSwitch(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getBoolean(KEY_ALARM_SWITCH, false);
    }

    public static void setAlarmTime(Context context, int time) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_ALARM_TIME, time)
                .apply();
    }

    /**
     * Defaults to 1, the same value AlarmReceiver writes after firing.
     */
    public static int getAlarmTime(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(KEY_ALARM_TIME, 1);
    }

    /**
     * Stored as a long, and read back as 0 when unset.
     */
    public static void setOldTimer(Context context, long time) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_OLD_TIMER, time)
                .apply();
    }

    public static long getOldTimer(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getLong(KEY_OLD_TIMER, 0);
    }
}
