package com.Renrivo.android.slitte.manager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Holds the site's tapp list: the one shipped in res/raw/tapps.json until the backend delivers a
 * new one through setTabGroups.
 */
public class TabManager {

    private static TabManager INSTANCE;

    private ArrayList<TabGroup> tabGroups;

    /**
     * The check and the creation are not synchronized. Create the instance from one thread.
     */
    public static TabManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new TabManager();
        }
        return INSTANCE;
    }

    /**
     * Runs once, on the first getINSTANCE call. An unreadable resource makes that call throw
     * IllegalStateException.
     */
    private TabManager() {
        try (Reader reader = new InputStreamReader(SlitteApp.Companion.getAppContext().getResources().openRawResource(R.raw.tapps), StandardCharsets.UTF_8)) {
            tabGroups = new Gson().fromJson(reader, new TypeToken<ArrayList<TabGroup>>() {
            }.getType());
        } catch (IOException e) {
            throw new IllegalStateException("tapps.json unreadable", e);
        }
    }

    /** A null or empty list keeps the current tapps. */
    public void setTabGroups(ArrayList<TabGroup> groups) {
        // An empty or failed backend answer never leaves the navigation without tapps.
        if (groups != null && !groups.isEmpty()) {
            // The caller's list is kept as is, not copied.
            tabGroups = groups;
        }
    }

    /** Every tapp of every group, sub-tapps included, in list order. */
    private ArrayList<Tab> allTabs() {
        // Groups without children and null entries are skipped. Each call returns a new list.
        ArrayList<Tab> tabs = new ArrayList<>();
        for (TabGroup group : tabGroups) {
            if (group.getChildren() != null) {
                for (Tab tab : group.getChildren()) {
                    if (tab != null) {
                        tabs.add(tab);
                    }
                }
            }
        }
        return tabs;
    }

    /** The tapps of the bottom navigation, in list order (sub-tapps left out). */
    public ArrayList<Tab> getTapps() {
        ArrayList<Tab> tapps = new ArrayList<>();
        for (Tab tab : allTabs()) {
            if (!(tab instanceof SubTapp)) {
                tapps.add(tab);
            }
        }
        return tapps;
    }

    public Tab getTapp(int tappId) {
        for (Tab tab : allTabs()) {
            // Searches sub-tapps as well and returns the first match, or null.
            if (tab.getTappID() == tappId) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Searches only the bottom-navigation tapps, so a SubTapp of the group is never returned.
     */
    public Tab findFirstTappInGroup(int groupTappId) {
        for (Tab tab : getTapps()) {
            if (tab.getGroupId() == groupTappId) {
                return tab;
            }
        }
        return null;
    }

    public int getCurrentTappId() {
        return BaseNavigationManager.getINSTANCE().getCurrentTappId();
    }

    public static Fragment createViewFragment(Tab tab, boolean loadOnFirstShow) {
        // Sets the flag on the caller's tab itself before it is parcelled, so the caller's object
        // carries it too.
        tab.setLoadOnFirstShow(loadOnFirstShow);
        Bundle args = new Bundle();
        args.putParcelable("TAB_ARGS_PARCEL", tab);
        Fragment fragment = new NewURLFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
