package com.Renrivo.android.slitte.data.model;

/** A site (location) the user gets pushes from, with its icon and whether its pushes are on. */
public class MyChaynsPushData {

    private int locationId;
    private String name;
    private String iconUrl;
    private boolean enabled;

    public int getLocationId() {
        return locationId;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The only setter: the site switch in the push settings list writes it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
