/*
 * Shows SettingsFragment inside a PreferenceActivity and gives it an AppCompat action bar through
 * a lazily created AppCompatDelegate. That bar gets an up arrow and a title made of the app name
 * and the settings label.
 */
package com.cytabex.vpntube;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

public class SettingsActivity extends PreferenceActivity {
    private AppCompatDelegate appCompatDelegate;

    private void enableHomeUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public ActionBar getSupportActionBar() {
        return getAppCompatDelegate().getSupportActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompatDelegate requires its view factory and onCreate to run before super.onCreate,
        // so this order matters.
        getAppCompatDelegate().installViewFactory();
        getAppCompatDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        // Replacing the content view with SettingsFragment puts the preferences into the whole
        // window.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        enableHomeUp();
        getSupportActionBar().setTitle(getString(R.string.app_name) + " " + getString(R.string.action_settings));
    }

    /**
     * The delegate is created on first use, so every caller, including onCreate before super,
     * shares one instance.
     */
    private AppCompatDelegate getAppCompatDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }
        return appCompatDelegate;
    }
}
