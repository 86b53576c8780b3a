package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

/** The sites the user gets pushes from: loaded from the backend, kept as JSON in the preferences, sent back. */
public class MyChaynsPushManager {

    private static final String PREF_MYCHAYNS_PUSH = "PREF_MYCHAYNS_PUSH";
    /**
     * Gson needs the full generic type to build MyChaynsPushData elements; a bare ArrayList class
     * would give it nothing to read the element type from.
     */
    private static final Type DATAS_TYPE = new TypeToken<ArrayList<MyChaynsPushData>>() { }.getType();

    private static MyChaynsPushManager INSTANCE;

    private final Gson gson = new Gson();

    /**
     * Synchronized, so two threads calling at once still share one instance.
     */
    public static synchronized MyChaynsPushManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new MyChaynsPushManager();
        }
        return INSTANCE;
    }

    private static Context context() {
        return SlitteApp.Companion.getAppContext();
    }

    /** The stored site push data, or null when none was ever loaded. */
    public synchronized ArrayList<MyChaynsPushData> getMyChaynsPushDatas() {
        // Each call parses the stored JSON again and returns new objects. Changing them changes
        // nothing stored until saveMyChaynsPush.
        final String json = Preferences.getPreference(context(), PREF_MYCHAYNS_PUSH, (String) null);
        return json == null ? null : gson.fromJson(json, DATAS_TYPE);
    }

    /**
     * Returns the first entry with this locationId, or null when nothing is stored or no entry
     * matches.
     */
    public synchronized MyChaynsPushData getMyChaynsPushData(int locationId) {
        final ArrayList<MyChaynsPushData> datas = getMyChaynsPushDatas();
        if (datas != null) {
            for (MyChaynsPushData data : datas) {
                if (data.getLocationId() == locationId) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the whole stored list. A null list is written as JSON null, which reads back as
     * null.
     */
    public synchronized void saveMyChaynsPush(ArrayList<MyChaynsPushData> datas) {
        Preferences.setPreference(context(), PREF_MYCHAYNS_PUSH, gson.toJson(datas));
    }

    /**
     * Changes every entry with this locationId. An unknown id still rewrites the list unchanged.
     * Does nothing when no list is stored.
     */
    public synchronized void updateMyChaynsPushData(int locationId, boolean enabled) {
        final ArrayList<MyChaynsPushData> datas = getMyChaynsPushDatas();
        if (datas == null) {
            return;
        }
        for (MyChaynsPushData data : datas) {
            if (data.getLocationId() == locationId) {
                data.setEnabled(enabled);
            }
        }
        saveMyChaynsPush(datas);
    }

    public synchronized void removeMyChaynsPushData(int locationId) {
        final ArrayList<MyChaynsPushData> datas = getMyChaynsPushDatas();
        if (datas == null) {
            return;
        }
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // inside a for-each loop would throw. Every entry with the id goes.
        for (Iterator<MyChaynsPushData> iterator = datas.iterator(); iterator.hasNext(); ) {
            if (iterator.next().getLocationId() == locationId) {
                iterator.remove();
            }
        }
        saveMyChaynsPush(datas);
    }

    /** Sends the stored data to the backend (in the background); nothing is sent when none is stored. */
    public void sendMyChaynsPush() {
        // The list is read on the caller's thread. Changes stored after this point do not reach
        // this send.
        final ArrayList<MyChaynsPushData> datas = getMyChaynsPushDatas();
        if (datas == null) {
            return;
        }
        TaskExecutor.executeAsynchronous(() -> new SlitteDataConnector().sendMyChaynsPush(datas));
    }

    /** Loads the site push data from the backend and stores it (blocking). */
    public void loadMyChaynsPush() {
        // A failed request returns null and keeps the stored list instead of clearing it.
        final ArrayList<MyChaynsPushData> datas = new SlitteDataConnector().getMyChaynsPush();
        if (datas != null) {
            saveMyChaynsPush(datas);
        }
    }
}
