package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference;

import java.util.ArrayList;

/**
 * Rows of the push settings list: title, summary and a three-state box (all channels on = checked,
 * some = partly, none = unchecked; the master row with key 0 follows its display flag). A row that
 * is not enabled is greyed.
 */
public class PreferenceAdapter extends ArrayAdapter<ThreeStateCheckBoxPreference> {

    private static final float ALPHA_PARTLY = 0.5f;
    private static final float ALPHA_DISABLED = 0.4f;

    private Integer textColor;

    public PreferenceAdapter(Context context, int resource, ArrayList<ThreeStateCheckBoxPreference> items) {
        super(context, resource, items);
    }

    /** Colours the rows' title and summary; without it they keep the layout's colour. */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.preference_row, parent, false);
        final ThreeStateCheckBoxPreference item = getItem(position);

        ((TextView) row.findViewById(R.id.preference_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.preference_summary)).setText(item.getSummary());
        if (textColor != null) {
            ((TextView) row.findViewById(R.id.preference_title)).setTextColor(textColor);
            ((TextView) row.findViewById(R.id.preference_summary)).setTextColor(textColor);
        }

        // e.g. push on, sound off, vibrate on, speech null gives on=2 and channels=3: checked and
        // half transparent. Key 0 counts push only, so it is never partly.
        int on = item.getActivePush() ? 1 : 0;
        int channels = 1;
        if (item.getKey() != 0) {
            on += (item.getActiveSound() ? 1 : 0) + (item.getActiveVibrate() ? 1 : 0);
            channels += 2;
            // A null speech value means the row has no speech channel; it is not counted as off.
            if (item.getActiveSpeech() != null) {
                on += item.getActiveSpeech() ? 1 : 0;
                channels++;
            }
        }
        final CheckBox state = row.findViewById(R.id.preference_state);
        state.setChecked(on > 0);
        state.setAlpha(on > 0 && on < channels ? ALPHA_PARTLY : 1f);
        state.setEnabled(item.isEnabled());
        // Set on every bind because recycled rows keep the previous row's alpha.
        row.setAlpha(item.isEnabled() ? 1f : ALPHA_DISABLED);
        return row;
    }
}
