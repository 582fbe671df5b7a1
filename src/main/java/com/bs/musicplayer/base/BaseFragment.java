/*
 * Gives every screen a public handle on its host activity, taken from getActivity in onAttach once
 * the superclass has attached the fragment, and never cleared afterwards.
 */
package com.bs.musicplayer.base;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of every screen: keeps the host activity, set when attached and kept after detach
 * (AsyncTask callbacks read it once the screen is gone).
 */
public class BaseFragment extends Fragment {
    public FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }
}
