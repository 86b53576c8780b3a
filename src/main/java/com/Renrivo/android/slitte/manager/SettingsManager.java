package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.content.res.Resources;

import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.api.models.PushType;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * App settings: layout mode, the push types (resources) with their settings (stored as JSON in the
 * preferences, sent to the backend), the push categories, the audio stream URL and the theme.
 */
public class SettingsManager {

    private static final String PREF_PUSH_SETTINGS = "PREF_PUSH_SETTINGS";
    private static final String PREF_STREAM_URL = "PREF_STREAM_URL";
    /**
     * The only push type whose default carries a speech setting.
     */
    private static final int PUSH_TYPE_CHAT = 2;
    private static final Type SETTINGS_TYPE = new TypeToken<ArrayList<PushSetting>>() { }.getType();

    private static SettingsManager INSTANCE;

    private final Gson gson = new Gson();

    public static synchronized SettingsManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new SettingsManager();
        }
        return INSTANCE;
    }

    private static Context context() {
        return SlitteApp.Companion.getAppContext();
    }

    /**
     * Always 0, whatever is stored.
     */
    public int getLayoutMode() {
        return 0;
    }

    public List<PushType> getPushTypes() {
        final Resources resources = context().getResources();
        // The three arrays are parallel by index. names and summaries need at least as many
        // entries as ids, or the loop throws ArrayIndexOutOfBoundsException.
        final int[] ids = resources.getIntArray(R.array.push_type_ids);
        final String[] names = resources.getStringArray(R.array.push_type_names);
        final String[] summaries = resources.getStringArray(R.array.push_type_summaries);
        final List<PushType> types = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            types.add(new PushType(ids[i], names[i], summaries[i]));
        }
        return types;
    }

    /** The stored setting of a push type; a type never saved has every channel on (chat also offers speech, off). */
    public synchronized PushSetting getPushSetting(int pushTypeId) {
        for (PushSetting setting : loadPushSettings()) {
            if (setting.getId() == pushTypeId) {
                return setting;
            }
        }
        // The default is built fresh on each call and never stored. Only savePushSetting persists
        // a setting.
        final PushSetting setting = new PushSetting();
        setting.setId(pushTypeId);
        // Other types leave voice null; chat gets an explicit false.
        setting.setVoice(pushTypeId == PUSH_TYPE_CHAT ? Boolean.FALSE : null);
        return setting;
    }

    /**
     * A null setting is ignored.
     */
    public synchronized void savePushSetting(PushSetting pushSetting) {
        if (pushSetting == null) {
            return;
        }
        final ArrayList<PushSetting> settings = loadPushSettings();
        // Walks backwards so removing an entry does not shift the ones still to be checked.
        // Afterwards each id appears at most once, with the latest save last.
        for (int i = settings.size() - 1; i >= 0; i--) {
            if (settings.get(i).getId() == pushSetting.getId()) {
                settings.remove(i);
            }
        }
        settings.add(pushSetting);
        Preferences.setPreference(context(), PREF_PUSH_SETTINGS, gson.toJson(settings));
    }

    /** Sends the setting of every push type to the backend (in the background). */
    public void sendPushSettings() {
        // One entry per push type in the resources, using defaults for types never saved. Stored
        // settings for ids missing from the resources are not sent.
        final List<PushSetting> settings = new ArrayList<>();
        for (PushType type : getPushTypes()) {
            settings.add(getPushSetting(type.getId()));
        }
        // The list is built on the caller's thread. Only the request runs in the background.
        TaskExecutor.executeAsynchronous(() -> new SlitteDataConnector().sendPushSettings(settings));
    }

    /**
     * Parses the same category JSON into a different model than getPushCategory. Both return null
     * for a null or unknown category.
     */
    public JsonPushCategory getJsonPushCategory(String category) {
        final JsonObject json = loadPushCategory(category);
        return json == null ? null : gson.fromJson(json, JsonPushCategory.class);
    }

    public PushCategory getPushCategory(String category) {
        final JsonObject json = loadPushCategory(category);
        return json == null ? null : gson.fromJson(json, PushCategory.class);
    }

    public String getStreamURL() {
        // Null when no stream URL was ever stored.
        return Preferences.getPreference(context(), PREF_STREAM_URL, (String) null);
    }

    public ColorManager.MODE getThemeMode() {
        return ColorManager.getINSTANCE().getMode();
    }

    private ArrayList<PushSetting> loadPushSettings() {
        final String json = Preferences.getPreference(context(), PREF_PUSH_SETTINGS, (String) null);
        // Both a missing preference and a stored JSON null give an empty list, so callers never
        // get null.
        final ArrayList<PushSetting> settings = json == null ? null : gson.fromJson(json, SETTINGS_TYPE);
        return settings != null ? settings : new ArrayList<>();
    }

    /** The categories ship as one JSON object (res/raw/push_categories.json), keyed by category name. */
    private JsonObject loadPushCategory(String category) {
        if (category == null) {
            return null;
        }
        // The raw resource is read and parsed again on every call; nothing is cached.
        try (Reader reader = new InputStreamReader(context().getResources().openRawResource(R.raw.push_categories), StandardCharsets.UTF_8)) {
            final JsonObject categories = gson.fromJson(reader, JsonObject.class);
            return categories.has(category) ? categories.getAsJsonObject(category) : null;
        } catch (IOException e) {
            // A read failure throws rather than returning null, so it is not taken for an unknown
            // category.
            throw new IllegalStateException("push_categories.json unreadable", e);
        }
    }
}
