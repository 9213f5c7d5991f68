/*
 * Drives SettingsActivity through its four suppression switches and checks what ends up in the
 * saved preference record, for both the trial and the full version. flip_all_switches clicks each
 * switch once. reload_record first seeds the app_defines statics with values the saved ones must
 * overwrite, then reads the file back into them. The last test walks the path from the
 * AppsActivity settings menu through SettingsActivity to EditUserActivity and compares the
 * prefs.txt that the editor writes.
 */
package com.renrero.frontled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.use_files_folder();
    }

    static void flip_all_switches(SettingsActivity activity) {
        for (int id : new int[]{R.id.cbox_disable_on_phone, R.id.cbox_disable_on_silent, R.id.cbox_disable_on_vibrate, R.id.cbox_disable_on_normal}) {
            // performClick toggles, so each switch ends opposite to the value it was loaded with.
            activity.findViewById(id).performClick();
        }
    }

    /** Reads the saved preference record back into the statics. */
    static void reload_record() {
        // Seeds phone and silent off, vibrate and normal on. The trial test expects vibrate and
        // normal off after reloading, so its passing proves those values came from the file.
        app_defines.b_disable_on_phone = app_defines.b_disable_on_silent = false;
        app_defines.b_disable_on_vibrate = app_defines.b_disable_on_normal = true;
        assertTrue(app_defines.get_pref_record(false, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void trialShowsTheAlertAndSavesOnlyThePhoneSwitch() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // b_full_version is not set by this test, and the activity opens the trial alert as soon
        // as it is set up.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("This is the trial version."));
        flip_all_switches(activity);
        // The back key finishes the activity and saves. Only the phone switch keeps its flipped
        // value; the other three are saved off despite the clicks.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
        reload_record();
        assertTrue(app_defines.b_disable_on_phone);
        assertFalse(app_defines.b_disable_on_silent || app_defines.b_disable_on_vibrate || app_defines.b_disable_on_normal);
    }

    @Test
    public void fullVersionLoadsAndSavesAllFourSwitchesOnUp() {
        app_defines.b_full_version = true;
        // Saving silent as on and then clearing the static means the checked silent switch below
        // can only come from the saved record.
        app_defines.b_disable_on_silent = true;
        app_defines.get_pref_record(true, RuntimeEnvironment.getApplication());
        app_defines.b_disable_on_silent = false;
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(((Switch) activity.findViewById(R.id.cbox_disable_on_silent)).isChecked());
        // Starting from phone off, silent on, vibrate off and normal off, one click each gives on,
        // off, on, on, which the assertions after reload expect.
        flip_all_switches(activity);
        // The home (Up) item finishes and saves, just as the back key does in the trial test.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
        reload_record();
        assertTrue(app_defines.b_disable_on_phone && app_defines.b_disable_on_vibrate && app_defines.b_disable_on_normal);
        assertFalse(app_defines.b_disable_on_silent);
    }

    @Test
    public void globalNotificationButtonOpensTheEditorThatWritesPrefs() throws Exception {
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        shadowOf(apps).clickMenuItem(R.id.action_settings);
        Intent settings_intent = shadowOf(apps).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settings_intent).setup().get();
        // The "Global Notification" view starts EditUserActivity for a result; its intent is fed
        // to a new editor to act out the hand-off.
        Fixtures.find_by_text(settings.getWindow().getDecorView(), "Global Notification").performClick();
        Intent editor_intent = shadowOf(settings).getNextStartedActivityForResult().intent;

        EditUserActivity editor = Robolectric.buildActivity(EditUserActivity.class, editor_intent).setup().get();
        assertEquals("Global Notification", editor.getTitle().toString());
        // Enabling the notification and choosing "500" before going back gives an enabled prefs
        // record with an empty package and pattern "500", written with a CRLF line end.
        editor.findViewById(R.id.cbox_enable_notification).performClick();
        EditUserActivityTest.click(editor, "500");
        EditUserActivityTest.press_back(editor);

        assertEquals(Fixtures.record("prefs", "", "500", 0, 0, 0, true) + "\r\n", Fixtures.read("prefs.txt"));
    }
}
