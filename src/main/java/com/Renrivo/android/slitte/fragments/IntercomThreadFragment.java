package com.Renrivo.android.slitte.fragments;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

/** Native intercom (chat) thread screen. */
public class IntercomThreadFragment extends Fragment {

    public void reloadColorMode() {
        // There is no view before onCreateView or after onDestroyView, so the colour is applied
        // only while one exists.
        if (getView() != null) {
            getView().setBackgroundColor(ContextCompat.getColor(requireContext(),
                    SlitteApp.Companion.isDarkModeOn(getActivity()) ? R.color.fragment_background_dark_mode : R.color.fragment_background_light_mode));
        }
    }
}
