package com.Renrivo.android.chayns.api.models;

/** The channels of one push type: display, sound, vibration and voice (null = speech not offered). */
public class PushSetting {

    private int id;
    /**
     * Every channel defaults to on, so a setting built without setters enables display, sound and
     * vibration.
     */
    private boolean display = true;
    private boolean sound = true;
    private boolean vibration = true;
    /**
     * This is boxed so that null (speech not offered) stays distinct from false.
     */
    private Boolean voice;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public Boolean getVoice() {
        return voice;
    }

    public void setVoice(Boolean voice) {
        this.voice = voice;
    }
}
