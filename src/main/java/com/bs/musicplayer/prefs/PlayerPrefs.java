/*
 * Keeps player state in the app's private SharedPreferences file "SHARE_PREFERENCES" and sends
 * playback commands to SongService. Gson writes the theme list, the playing list and the current
 * song as JSON strings, and an empty string means nothing is saved. Each loader turns a missing or
 * empty value into a fallback: default themes, a null song or an empty list. Position, shuffle,
 * repeat and equalizer values are stored as plain ints, booleans or strings under fixed keys, and
 * each save method and its getter must use exactly the same key text, or the getter silently
 * returns its default.
 */
package com.bs.musicplayer.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.service.SongService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Has only static methods and no fields, so each call opens the preferences file again and builds
 * its own Gson; nothing carries over between calls except what was written to preferences.
 */
public final class PlayerPrefs {

    /**
     * Returns the first theme whose select flag is true in the list from loadThemes. When nothing
     * was saved, the defaults come back with the first entry selected, so that entry is returned;
     * a saved list with no selected theme gives null, as does a null context.
     */
    public static Theme getSelectedTheme(Context context) {
        if (context == null)
            return null;

        List<Theme> list = loadThemes(context);

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).select)
                return list.get(i);
        }
        return null;
    }

    /**
     * A null list or context writes nothing and keeps the old value. An empty list writes an empty
     * string, which loadThemes treats like a missing key and answers with the defaults.
     */
    public static void saveThemes(Context context, List<Theme> list) {

        if (context == null || list == null)
            return;

        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson gson = builder.create();


        String json = "";

        if (list.size() > 0)
            json = gson.toJson(list);

        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        preferences.edit().putString("SHARE_LIST_THEME", json).apply();
    }

    /**
     * Always returns a non-null list: the saved themes when they parse, otherwise the eight
     * defaults with the first one selected. For example, on a fresh install the key reads null,
     * the fallback runs, and getSelectedTheme then returns the bg_theme_1 entry.
     */
    public static List<Theme> loadThemes(Context context) {

        // Built on every call, even when the saved list is used, so the fallback branches can mark
        // index 0 on a new list.
        List<Theme> templates = defaultThemes();

        if (context == null){
            templates.get(0).select = true;
            return templates;
        }

        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson gson = builder.create();
        List<Theme> list = null;

        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        String json = preferences.getString("SHARE_LIST_THEME", null);

        if (json == null || json.equals("")){
            templates.get(0).select = true;
            return templates;
        }

        try {
            // A malformed string throws inside fromJson; the catch logs it and leaves list null,
            // so the fallback below runs.
            list = gson.fromJson(json, new com.google.gson.reflect.TypeToken<List<Theme>>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (list == null) {
            templates.get(0).select = true;
            return templates;
        }

        // The stored list is returned as saved, with its select flags; this method does not check
        // that exactly one theme is selected.
        return list;
    }

    /**
     * Each call builds new Theme objects, all unselected, so a caller can select one without
     * changing later results. Order matters: loadThemes selects index 0, the bg_theme_1 entry.
     */
    public static List<Theme> defaultThemes() {
        List<Theme> list = new ArrayList<>();
        list.add(new Theme(R.drawable.bg_theme_1, null, R.color.color_theme_1, false));
        list.add(new Theme(R.drawable.bg_theme_2, null, R.color.color_theme_2, false));
        list.add(new Theme(R.drawable.bg_theme_3, null, R.color.color_theme_3, false));
        list.add(new Theme(R.drawable.bg_theme_4, null, R.color.color_theme_4, false));
        list.add(new Theme(R.drawable.bg_theme_5, null, R.color.color_theme_5, false));
        list.add(new Theme(R.drawable.bg_theme_6, null, R.color.color_theme_6, false));
        list.add(new Theme(R.drawable.bg_theme_7, null, R.color.color_theme_7, false));
        list.add(new Theme(R.drawable.bg_theme_8, null, R.color.color_theme_8, false));
        return list;
    }

    /**
     * Picks one of six genre colour resource ids, each equally likely.
     */
    private static int randomGenreColor() {
        int[] colors = {
                R.color.colorGenres1,
                R.color.colorGenres2,
                R.color.colorGenres3,
                R.color.colorGenres4,
                R.color.colorGenres5,
                R.color.colorGenres6,
        };

        Random r = new Random();
        // nextInt(6) gives 0 to 5, one for each entry, so the reset to 0 only runs if the array
        // gets shorter while the bound stays 6.
        int index = r.nextInt(6);
        if (index >= colors.length)
            index = 0;
        return colors[index];
    }

    /**
     * A null song writes an empty string, which clears the saved song so that getCurrentSong
     * returns null.
     */
    public static void saveCurrentSong(Context context, Song song) {

        if (context == null)
            return;

        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson gson = builder.create();

        String json = "";

        if (song != null)
            json = gson.toJson(song);

        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        preferences.edit().putString("SONG_PREFERENCES_CURENT_SONG", json).apply();
    }

    /**
     * Returns null for a null context, a missing or empty value, or JSON that fails to parse.
     */
    public static Song getCurrentSong(Context context) {
        if (context == null)
            return null;

        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson gson = builder.create();
        Song song = null;

        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        String json = preferences.getString("SONG_PREFERENCES_CURENT_SONG", "");

        if (json.equals(""))
            return null;

        try {
            song = gson.fromJson(json, new com.google.gson.reflect.TypeToken<Song>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return song;
    }

    /**
     * Unlike saveCurrentSong, a null list returns early and keeps the list saved before; only an
     * empty list clears it, by writing an empty string.
     */
    public static void savePlayingList(Context context, List<Song> list) {
        if (context == null)
            return;

        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson gson = builder.create();

        String json = "";

        if (list == null)
            return;

        if (list.size() > 0)
            json = gson.toJson(list);

        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        preferences.edit().putString("SONG_PREFERENCES_LIST_PLAYING", json).apply();
    }

    /**
     * A null context or an empty stored value gives a new empty list.
     */
    public static List<Song> getPlayingList(Context context) {

        if (context == null)
            return new ArrayList<>();

        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson gson = builder.create();
        List<Song> list = new ArrayList<>();

        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        String json = preferences.getString("SONG_PREFERENCES_LIST_PLAYING", "");

        if (json.equals(""))
            return new ArrayList<>();

        // If parsing throws, list keeps the empty ArrayList it started with, so a corrupt value
        // reads as an empty playlist.
        try {
            list = gson.fromJson(json, new com.google.gson.reflect.TypeToken<List<Song>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Sends the action through startService, so it reaches SongService's start-command handling
     * and starts the service if it is not running. There is no null check, so context must be
     * non-null. The other send methods differ only in the action string.
     */
    public static void sendStopNotificationAction(Context context) {
        Intent notificationIntent = new Intent(context, SongService.class);
        notificationIntent.setAction("ACTION_STOP_NOTIFICATION");
        context.startService(notificationIntent);
    }

    public static void sendTogglePlayPauseAction(Context context) {
        Intent notificationIntent = new Intent(context, SongService.class);
        notificationIntent.setAction("ACTION_TOGGLE_PLAY_PAUSE");
        context.startService(notificationIntent);
    }

    public static void sendNowPlayAction(Context context) {
        Intent notificationIntent = new Intent(context, SongService.class);
        notificationIntent.setAction("ACTION_NOW_PLAY");
        context.startService(notificationIntent);
    }

    public static void sendNextSongAction(Context context) {
        Intent notificationIntent = new Intent(context, SongService.class);
        notificationIntent.setAction("ACTION_NEXT_SONG");
        context.startService(notificationIntent);
    }

    public static void sendPreviousSongAction(Context context) {
        Intent notificationIntent = new Intent(context, SongService.class);
        notificationIntent.setAction("ACTION_PREVIOUS_SONG");
        context.startService(notificationIntent);
    }

    /**
     * Private, so only code in this class can send the shuffle and repeat actions.
     */
    private static void sendShuffleAction(Context context) {
        Intent notificationIntent = new Intent(context, SongService.class);
        notificationIntent.setAction("ACTION_SHUFFLE");
        context.startService(notificationIntent);
    }

    private static void sendRepeatAction(Context context) {
        Intent notificationIntent = new Intent(context, SongService.class);
        notificationIntent.setAction("ACTION_REPEAT");
        context.startService(notificationIntent);
    }

    /**
     * Returns -1 when no position was saved or the context is null; -1 is not a valid list index,
     * so callers must check it before indexing the playing list.
     */
    public static int getSongPosition(Context context) {
        if (context == null)
            return -1;

        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getInt("SONG_PREFERENCES_SONG_POSITION", -1);
    }

    /**
     * Returns 0 for a null context or when nothing was saved.
     */
    public static int getRepeatMode(Context context) {
        if (context == null)
            return 0;

        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getInt("SONG_PREFERENCES_REPEAT", 0);
    }

    /**
     * Returns false for a null context or when nothing was saved.
     */
    public static boolean isShuffleEnabled(Context context) {
        if (context == null)
            return false;

        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getBoolean("SONG_PREFERENCES_SHUFFLE", false);
    }

    /**
     * Stores the value as given, with no range check against the playing list.
     */
    public static void saveSongPosition(Context context, int position) {
        if (context == null)
            return;

        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        preferences.edit().putInt("SONG_PREFERENCES_SONG_POSITION", position).apply();
    }

    public static void saveShuffle(Context context, boolean shuffle) {
        if (context == null)
            return;

        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("SONG_PREFERENCES_SHUFFLE", shuffle).apply();
    }

    /** The raw bass controller level that EqualizerFragment stores. */
    public static int getBassStrength(Context context) {
        // Unlike the playback methods, the equalizer methods have no null check, so a null context
        // throws NullPointerException here.
        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getInt("SONG_PREFERENCES_EQUALIZER_BASS_STRENGTH", 0);
    }

    /** The raw reverb controller level that EqualizerFragment stores. */
    public static int getReverbPresetIndex(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getInt("SONG_PREFERENCES_EQUALIZER_REVERB_PRESET", 0);
    }

    /** The chosen equalizer preset, 0 to 7 for the device presets and 8 for Custom. */
    public static int getEqualizerPreset(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getInt("SONG_PREFERENCES_EQUALIZER_PRESET", 0);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * getEqualizerPreset call right after this one already sees the new preset.
     */
    public static void saveEqualizerPreset(Context context, int preset) {
        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        preferences.edit().putInt("SONG_PREFERENCES_EQUALIZER_PRESET", preset).apply();
    }

    // The band levels are stored as strings by EqualizerFragment.

    public static String getSeekBar60Hz(Context context) {
        // Returns the stored text, or "0" if unset, and callers parse it. A value stored under
        // this key with putInt would make getString throw ClassCastException.
        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getString("SONG_PREFERENCES_EQUALIZER_SEEKBAR_60HZ", "0");
    }

    /**
     * Each band getter uses the same pattern; only the key changes.
     */
    public static String getSeekBar230Hz(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getString("SONG_PREFERENCES_EQUALIZER_SEEKBAR_230HZ", "0");
    }

    public static String getSeekBar910Hz(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getString("SONG_PREFERENCES_EQUALIZER_SEEKBAR_910HZ", "0");
    }

    public static String getSeekBar3600Hz(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getString("SONG_PREFERENCES_EQUALIZER_SEEKBAR_3600HZ", "0");
    }

    public static String getSeekBar14000Hz(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getString("SONG_PREFERENCES_EQUALIZER_SEEKBAR_14000HZ", "0");
    }
}
