package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.data.model.Tab;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom navigation of the tapps: one entry per tapp showing its name; tapping one opens that tapp.
 * The entries are also kept as menu items (same order, item id = tapp id).
 */
public class CustomBottomNavigationView extends LinearLayout {

    private final Menu menu;
    private final List<Tab> tapps = new ArrayList<>();
    private int currentTabIndex = -1;

    public CustomBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The popup is never shown; it only provides a Menu to hold the items.
        menu = new PopupMenu(context, this).getMenu();
    }

    /**
     * Replaces every entry and resets the selection to none (-1). An empty list leaves the bar
     * empty.
     */
    public void setTapps(List<Tab> newTapps) {
        removeAllViews();
        menu.clear();
        tapps.clear();
        tapps.addAll(newTapps);
        currentTabIndex = -1;
        for (int i = 0; i < tapps.size(); i++) {
            final Tab tab = tapps.get(i);
            // Order i keeps the menu in list order. The item id is the tapp id, so ids repeated
            // across tapps clash in the menu.
            menu.add(Menu.NONE, tab.getTappID(), i, tab.getName());
            TextView entry = new TextView(getContext());
            entry.setText(tab.getName());
            entry.setGravity(Gravity.CENTER);
            entry.setOnClickListener(v -> SlitteActivity.getInstance().openTapp(tab, null));
            // Width 0 with weight 1 gives every entry an equal share of the bar.
            addView(entry, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        showSelection();
    }

    /**
     * First tapp with that id, or null when the bar has none.
     */
    public Tab getTapp(int tappId) {
        for (Tab tab : tapps) {
            if (tab.getTappID() == tappId) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Returns null for an index out of range instead of throwing.
     */
    public MenuItem getMenuItemAt(int index) {
        return index >= 0 && index < menu.size() ? menu.getItem(index) : null;
    }

    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    /**
     * Not range checked: an index with no entry, such as -1, simply leaves every entry unselected.
     */
    public void setCurrentTabIndex(int index) {
        currentTabIndex = index;
        showSelection();
    }

    public void clearSelection() {
        setCurrentTabIndex(-1);
    }

    /** Marks the entry of tappId; an id not in the bar changes nothing. */
    public void selectTapp(int tappId) {
        Tab tab = getTapp(tappId);
        if (tab != null) {
            setCurrentTabIndex(tapps.indexOf(tab));
        }
    }

    private void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == currentTabIndex);
            // Unselected entries are dimmed to 60% opacity.
            getChildAt(i).setAlpha(i == currentTabIndex ? 1f : 0.6f);
        }
    }
}
