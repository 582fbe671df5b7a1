package com.bs.musicplayer.util;

import com.bs.musicplayer.bean.Playlist;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson type token for a list of playlists.
 */
public final class PlaylistListType extends TypeToken<List<Playlist>>{}
