/*
 * The tab position goes straight to showTab, so panel indices must match tab order. Unselect and
 * reselect do nothing, so tapping the current tab again does not show its panel again.
 */
package app.ui;

import com.echo.client.SettingsActivity;
import com.google.android.material.tabs.TabLayout;

/**
 * Tab listener of the settings screen: a selected tab shows its panel.
 */
public final class SettingsCallbackAdapter implements TabLayout.OnTabSelectedListener {
    public final SettingsActivity activity;

    public SettingsCallbackAdapter(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        this.activity.showTab(tab.getPosition());
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }
}
