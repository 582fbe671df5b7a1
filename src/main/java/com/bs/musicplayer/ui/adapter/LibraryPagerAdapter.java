package com.bs.musicplayer.ui.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.ui.theme.AlbumsFragment;
import com.bs.musicplayer.ui.theme.AllSongsFragment;
import com.bs.musicplayer.ui.theme.ArtistsFragment;
import com.bs.musicplayer.ui.theme.FoldersFragment;
import com.bs.musicplayer.ui.theme.PlaylistsFragment;
import com.musica.studio.music.player.mp3.R;

/**
 * Library tabs in fixed order: songs, albums, artists, playlists, folders. The titles order must
 * match the cases in getItem().
 */
public final class LibraryPagerAdapter extends FragmentPagerAdapter {
    private String[] titles;

    public LibraryPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        titles = new String[] {
                context.getString(R.string.songs),
                context.getString(R.string.albums),
                context.getString(R.string.artists),
                context.getString(R.string.playlists),
                context.getString(R.string.folders)
        };
    }

    @Override
    public final Fragment getItem(int position) {
        // A position outside 0 to 4 returns null.
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new AllSongsFragment();
                break;
            case 1:
                fragment = new AlbumsFragment();
                break;
            case 2:
                fragment = new ArtistsFragment();
                break;

            case 3:
                fragment = new PlaylistsFragment();
                break;

            case 4:
                fragment = new FoldersFragment();
                break;
        }
        return fragment;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public final int getCount() {
        // The tab count is the titles length, 5, so a new tab needs both a title entry and a case
        // in getItem().
        return titles.length;
    }
}
