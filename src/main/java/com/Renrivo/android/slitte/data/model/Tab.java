package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.Renrivo.android.chayns.api.models.LayoutOptions;

/** One tapp of the site, as the tapp list (JSON) describes it, plus its load state. */
public class Tab implements Parcelable {

    private int tappID;
    private String name;
    private String url;
    private int groupId;
    /**
     * Starts as an empty LayoutOptions, but a parcel can still restore null, so viewMode() accepts
     * null.
     */
    private LayoutOptions layoutOptions = new LayoutOptions();
    private boolean sendAuthenticationHeader;
    private boolean loadPostURL;
    private boolean injectHeader;
    private boolean urlLoaded;
    private boolean loadOnFirstShow;

    public Tab() {
    }

    protected Tab(Parcel in) {
        tappID = in.readInt();
        name = in.readString();
        url = in.readString();
        groupId = in.readInt();
        // LayoutOptions goes through Java serialization and must stay Serializable. The read order
        // here must match writeToParcel field for field.
        layoutOptions = (LayoutOptions) in.readSerializable();
        // The five flags travel as one boolean array. writeToParcel must write them in this same
        // order, or each flag lands in the wrong field.
        boolean[] flags = in.createBooleanArray();
        sendAuthenticationHeader = flags[0];
        loadPostURL = flags[1];
        injectHeader = flags[2];
        urlLoaded = flags[3];
        loadOnFirstShow = flags[4];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tappID);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(groupId);
        dest.writeSerializable(layoutOptions);
        dest.writeBooleanArray(new boolean[]{sendAuthenticationHeader, loadPostURL, injectHeader, urlLoaded, loadOnFirstShow});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel in) {
            return new Tab(in);
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };

    public int getTappID() {
        return tappID;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getGroupId() {
        return groupId;
    }

    public LayoutOptions getLayoutOptions() {
        return layoutOptions;
    }

    public boolean isSendAuthenticationHeader() {
        return sendAuthenticationHeader;
    }

    public boolean isLoadPostURL() {
        return loadPostURL;
    }

    public boolean isURLHTTPS() {
        return url != null && url.toLowerCase().startsWith("https://");
    }

    public boolean isInjectHeader() {
        return injectHeader;
    }

    public void setInjectHeader(boolean injectHeader) {
        this.injectHeader = injectHeader;
    }

    public boolean isUrlLoaded() {
        return urlLoaded;
    }

    public void setUrlLoaded(boolean urlLoaded) {
        this.urlLoaded = urlLoaded;
    }

    public boolean isLoadOnFirstShow() {
        return loadOnFirstShow;
    }

    public void setLoadOnFirstShow(boolean loadOnFirstShow) {
        this.loadOnFirstShow = loadOnFirstShow;
    }

    /** True when other is missing or shows this tapp differently (name, URL or view mode). */
    public boolean hasChanged(Tab other) {
        return other == null
                || !TextUtils.equals(name, other.name)
                || !TextUtils.equals(url, other.url)
                || viewMode(layoutOptions) != viewMode(other.layoutOptions);
    }

    private static LayoutOptions.ViewModes viewMode(LayoutOptions options) {
        return options == null ? null : options.getViewMode();
    }

    /**
     * Equality and hash use only tappID, so Tabs with the same id match in sets and lists even
     * when name or URL differ. Use hasChanged() to compare content.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Tab && ((Tab) o).tappID == tappID;
    }

    @Override
    public int hashCode() {
        return tappID;
    }
}
