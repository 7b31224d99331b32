/*
 * Loads the preference screen from R.xml.preferences and attaches click handlers that re-show the
 * EULA and copy the installation UUID. It also adds debug checkboxes at runtime when
 * CommonUtils.isUuidAllowed permits. The copy handler parses the summary text that onCreate
 * writes, so the summary format and the parser must change together. Selecting the home item
 * starts MainActivity.
 */
package com.cytabex.vpntube;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import com.cytabex.vpntube.util.CommonUtils;
import com.cytabex.vpntube.util.InstallationId;
import com.cytabex.vpntube.util.StringUtils;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        setHasOptionsMenu(true);

        final PreferenceScreen root = getPreferenceScreen();

        final Preference readLicensePref = root.findPreference("read_license_pref_key");
        readLicensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // show(true) displays the agreement even when the current version was already
                // accepted.
                new EulaDialog(getActivity()).show(true);
                return true;
            }
        });


        Preference pref = root.findPreference("version_pref_key");
        // The version text is appended to whatever title the XML defines.
        String title = pref.getTitle() + " 2.2.6";
        pref.setTitle(title);

        String uuid = InstallationId.getRecord().uuid;
        // The summary is set only for a non-empty UUID, in the form "UUID: <uuid>", a newline,
        // then the tap-to-copy text.
        if (StringUtils.isNotEmpty(uuid)){
            pref.setSummary("UUID: " + uuid + "\n" + getString(R.string.tap_to_copy));
        }

        // Copies the UUID shown in the summary to the clipboard
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The UUID is the text between the first ':' and the first newline, trimmed; for
                // example, "UUID: abc-123\nTap to copy" yields "abc-123". An empty summary copies
                // nothing and returns false, leaving the click unhandled.
                String summary = preference.getSummary().toString();
                boolean result = false;
                if (StringUtils.isNotEmpty(summary)) {
                    String uuid = summary.substring(summary.indexOf(":") + 1, summary.indexOf("\n")).trim();
                    result = true;
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("UUID", uuid);
                    clipboard.setPrimaryClip(clip);
                    CommonUtils.showToast(getActivity(), getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT);
                }
                return result;
            }
        });

        // The debug category is appended after the XML preferences, so it appears last on the
        // screen.
        if (CommonUtils.isUuidAllowed(getActivity())) {
            PreferenceCategory debugPrefCat = new PreferenceCategory(getActivity());
            // The category title shows the current App.isDebugEnabled() value.
            debugPrefCat.setTitle("Debug Preferences. (Debug:" + App.isDebugEnabled() + ")");
            root.addPreference(debugPrefCat);


            // Each checkbox is identified only by the string passed to setKey, so any reader of
            // these settings has to use the same keys.
            CheckBoxPreference forceClearCache = new CheckBoxPreference(getActivity());
            forceClearCache.setTitle("Force clear cache");
            forceClearCache.setSummary("Cache will be cleared each time when app was started.");
            forceClearCache.setChecked(false);
            forceClearCache.setKey("force_clear_cache");

            CheckBoxPreference dontUseCache = new CheckBoxPreference(getActivity());
            dontUseCache.setTitle("Don't use cache");
            dontUseCache.setSummary("Cache will not be used while calling API. Need restart of App");
            dontUseCache.setChecked(false);
            dontUseCache.setKey("do_not_use_cache");

            CheckBoxPreference stopTimer = new CheckBoxPreference(getActivity());
            stopTimer.setTitle("Stop timer");
            stopTimer.setSummary("The timer will not tick if it checked");
            stopTimer.setChecked(false);
            stopTimer.setKey("stop_timer");

            CheckBoxPreference forceShowAds = new CheckBoxPreference(getActivity());
            forceShowAds.setTitle("Force show ads");
            forceShowAds.setSummary("The ads will be shown despite of the free traffic is not exceeded");
            forceShowAds.setChecked(false);
            forceShowAds.setKey("force_show_ads");

            debugPrefCat.addPreference(forceClearCache);
            debugPrefCat.addPreference(dontUseCache);
            debugPrefCat.addPreference(stopTimer);
            debugPrefCat.addPreference(forceShowAds);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home item starts MainActivity with a new intent; every other item is handled by the
        // superclass.
        if (android.R.id.home == item.getItemId()) {
            startActivity(new Intent(getActivity(), MainActivity.class));
            result = true;
        }else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
