/*
 * Handles the OK button of the delete confirmation dialog. It starts the fragment's
 * DeleteSongsTask for the chosen songs and then dismisses the dialog.
 */
package com.bs.musicplayer.ui.theme;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.musica.studio.music.player.mp3.R;

import java.util.List;

final class DeleteConfirmListener implements View.OnClickListener {
    DeleteConfirmListener(MultiSelectionFragment multiSelectionFragment, List<Song> songsToDelete, Dialog dialog) {
        this.fragment = multiSelectionFragment;
        this.songs = songsToDelete;
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        // If exactly one song is selected and it is the song now playing, the deletion is refused
        // with a toast and the dialog stays open. With two or more songs there is no such check
        // here, because the task itself skips the current song.
        if (songs.size() == 1) {
            // Only one song is deleted
            Song currentSong = PlayerPrefs.getCurrentSong(fragment.activity);
            if (currentSong == null || !currentSong.path.equals(songs.get(0).path)) {
                // The task is an inner class of the fragment, so it is created through the
                // fragment instance and shares the fragment's views.
                fragment.new DeleteSongsTask(songs).execute(new Void[0]);
                this.dialog.dismiss();
                return;
            }
            // Cannot delete current song
            Toast.makeText(fragment.activity, fragment.activity.getString(R.string.cannot_delete_current_song), Toast.LENGTH_SHORT).show();
            return;
        }

        fragment.new DeleteSongsTask(songs).execute(new Void[0]);
        this.dialog.dismiss();
    }

    final List<Song> songs;
    final Dialog       dialog;
    final MultiSelectionFragment fragment;
}
