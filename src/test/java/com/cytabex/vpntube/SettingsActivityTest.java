/*
 * Builds the settings screen under Robolectric and checks that its version preference shows the
 * app version and this installation's UUID, and that the action bar carries the screen title.
 */
package com.cytabex.vpntube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.cytabex.vpntube.util.InstallationId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsVersionAndInstallationUuid() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The preferences sit in a fragment placed in the activity's content view, so it is looked
        // up by android.R.id.content rather than by a layout id.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        Preference version = fragment.findPreference("version_pref_key");

        assertEquals("Version 2.2.6", version.getTitle().toString());
        String uuid = InstallationId.getRecord().uuid;
        assertEquals(32, uuid.length());
        // Only the start of the summary, the UUID line, is checked; anything after the newline is
        // left free.
        assertTrue(version.getSummary().toString().startsWith("UUID: " + uuid + "\n"));
        assertEquals("VPN Tube Settings", activity.getSupportActionBar().getTitle().toString());
    }
}
