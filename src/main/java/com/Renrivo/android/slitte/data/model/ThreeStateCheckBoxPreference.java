package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.PushSetting;

/**
 * One row of the push settings list. The channel flags read and write the row's PushSetting;
 * switching a row off (not enabled) also switches its display off, and on again turns it back on.
 */
public class ThreeStateCheckBoxPreference {

    private final String title;
    private final String summary;
    private final int key;
    private final PushSetting settings;
    private boolean enabled = true;

    public ThreeStateCheckBoxPreference(String title, String summary, int key, PushSetting settings) {
        this.title = title;
        this.summary = summary;
        this.key = key;
        this.settings = settings;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public int getKey() {
        return key;
    }

    public PushSetting getSettings() {
        return settings;
    }

    /**
     * Push, sound, vibration and speech read and write straight through to the PushSetting, so
     * getSettings() reflects changes at once.
     */
    public boolean getActivePush() {
        return settings.isDisplay();
    }

    public void setActivePush(boolean activePush) {
        settings.setDisplay(activePush);
    }

    public boolean getActiveSound() {
        return settings.isSound();
    }

    public void setActiveSound(boolean activeSound) {
        settings.setSound(activeSound);
    }

    public boolean getActiveVibrate() {
        return settings.isVibration();
    }

    public void setActiveVibrate(boolean activeVibrate) {
        settings.setVibration(activeVibrate);
    }

    /**
     * Boxed Boolean, so it can hold null as its third state. Unboxing a null value throws.
     */
    public Boolean getActiveSpeech() {
        return settings.getVoice();
    }

    public void setActiveSpeech(Boolean activeSpeech) {
        settings.setVoice(activeSpeech);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Also overwrites the display flag, so setEnabled(true) turns push display on even if it was
     * off before the row was disabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        settings.setDisplay(enabled);
    }
}
