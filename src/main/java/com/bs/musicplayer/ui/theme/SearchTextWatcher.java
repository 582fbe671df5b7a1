/*
 * Passes each edit of the pick-song search field to PickSongFragment, which stores it in
 * searchQuery and refilters the list at once.
 */
package com.bs.musicplayer.ui.theme;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher
{
	final PickSongFragment fragment;

	SearchTextWatcher(PickSongFragment pickSongFragment)
	{
		this.fragment = pickSongFragment;
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		// Stored so LoadSongsTask can reapply the query when loading finishes. Only
		// afterTextChanged acts; the other two callbacks do nothing.
		this.fragment.searchQuery = editable.toString();
		this.fragment.filterSongs(this.fragment.searchQuery);
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count)
	{
	}
}
