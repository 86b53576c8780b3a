package com.Renrivo.android.slitte.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;

import java.util.ArrayList;

/** The sites the user gets pushes from, each with an on/off switch; a row can be removed. */
public class SitesPushPreferenceAdapter extends RecyclerView.Adapter<SitesPushPreferenceAdapter.ViewHolder> {

    public interface PushChanges {
        void onRemoveSitePushSettings(int locationId);

        void onUpdateSitePushSettings(int locationId, boolean enabled);
    }

    private final ArrayList<MyChaynsPushData> pushData;
    private Integer textColor;

    public SitesPushPreferenceAdapter(ArrayList<MyChaynsPushData> pushData) {
        // The caller's list is held, not copied; toggles and removals show in it and in
        // getPushData.
        this.pushData = pushData;
    }

    /** Colours the site names; without it they keep the layout's colour. */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public ArrayList<MyChaynsPushData> getPushData() {
        return pushData;
    }

    public void remove(int position) {
        // Removed from the list before notifying, so the item count already matches.
        final MyChaynsPushData data = pushData.remove(position);
        notifyItemRemoved(position);
        // Goes to the open settings screen; with none open, the row disappears but the change is
        // not reported.
        final PushChanges changes = NewPushPreferenceActivity.getInstance();
        if (changes != null) {
            changes.onRemoveSitePushSettings(data.getLocationId());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.site_push_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MyChaynsPushData data = pushData.get(position);
        holder.name.setText(data.getName());
        if (textColor != null) {
            holder.name.setTextColor(textColor);
        }
        // Cleared first so setChecked on a recycled row does not fire the previous row's listener
        // and report a change.
        holder.enabled.setOnCheckedChangeListener(null);
        holder.enabled.setChecked(data.isEnabled());
        holder.enabled.setOnCheckedChangeListener((button, isChecked) -> {
            // Written back so the switch shows the same state when the row is bound again.
            data.setEnabled(isChecked);
            final PushChanges changes = NewPushPreferenceActivity.getInstance();
            if (changes != null) {
                changes.onUpdateSitePushSettings(data.getLocationId(), isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return pushData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final CompoundButton enabled;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.site_push_name);
            enabled = itemView.findViewById(R.id.site_push_switch);
        }
    }
}
