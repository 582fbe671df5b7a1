/*
 * Runnable that MiniBarFragment posts to move its progress bar. Each run reads the current song
 * and the SongService player position, sets the bar to their percentage, and reposts itself on the
 * fragment's handler 100 ms later.
 */
package com.bs.musicplayer.ui.theme;

import com.bs.musicplayer.bean.Song;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.util.TimeUtils;

final class ProgressUpdater implements Runnable
{
	final MiniBarFragment fragment;

	ProgressUpdater(MiniBarFragment miniBarFragment)
	{
		this.fragment = miniBarFragment;
	}

	@Override
	public void run()
	{
		long currentSongDuration;
		long position = 0L;
		try {
			Song currentSong = PlayerPrefs.getCurrentSong(this.fragment.activity);
			// The duration is taken from the song's artistId field, or 0 when there is no current
			// song.
			if (currentSong != null)
				currentSongDuration = currentSong.artistId;
			else
				currentSongDuration = 0L;
			// The position stays 0 when SongService has no player.
			if (SongService.mediaPlayer != null) {
				position = SongService.mediaPlayer.getCurrentPosition();
			}
			// Clamp the position to the duration
			this.fragment.progressBar.setProgress(TimeUtils.percentage(
					position > currentSongDuration ? currentSongDuration : position,
					currentSongDuration));
			// Reposting keeps the loop alive. A NullPointerException, for example from a handler
			// nulled by onDestroyView, skips this line and ends the loop.
			this.fragment.handler.postDelayed(this, 100L);
		}
		catch (NullPointerException exception)
		{
			exception.printStackTrace();
		}
	}
}
