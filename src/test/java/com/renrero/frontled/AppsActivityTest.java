package com.renrero.frontled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import billing.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.install_launcher_app("com.example.mail", "Mail");
        Fixtures.install_launcher_app("com.example.chat", "chat");
        Fixtures.install_launcher_app("com.example.news", "News");
    }

    static AppsActivity start() {
        return Robolectric.buildActivity(AppsActivity.class).setup().get();
    }

    static String rows(AppsActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.apps_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            CheckBox mark = (CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.app_checked);
            rows.append(mark.isChecked() ? "[x]" : "[ ]").append(((PInfo) list.getItemAtPosition(i)).appname).append(' ');
        }
        return rows.toString();
    }

    static void click_dialog_button(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartSetsTheFolderAndListsAppsMarkingEnabledOnes() throws Exception {
        Fixtures.write("apps.txt", Fixtures.record("Mail", "com.example.mail", "100", 0, 0, 0, true),
                Fixtures.record("News", "com.example.news", "100", 0, 0, 0, false));
        AppsActivity activity = start();

        String folder = app.getFilesDir().getPath();
        assertEquals(folder, app_defines.s_app_folder_path);
        Fixtures.reset();
        assertTrue(app_defines.get_pref_record(false, app));
        assertEquals(folder, app_defines.s_app_folder_path);
        assertTrue(app_defines.b_setup_completed);
        assertEquals("[ ]chat [ ]LED Flash on Notification [x]Mail [ ]News ", rows(activity));
    }

    @Test
    public void rowOpensTheEditorWhoseResultSetsTheMark() {
        AppsActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.apps_list);
        list.performItemClick(null, 3, 3);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("News", opened.intent.getStringExtra("app_name"));
        assertEquals("com.example.news", opened.intent.getStringExtra("package_name"));

        EditUserActivity editor = Robolectric.buildActivity(EditUserActivity.class, opened.intent).setup().get();
        editor.findViewById(R.id.cbox_enable_notification).performClick();
        EditUserActivityTest.click(editor, "300");
        EditUserActivityTest.press_back(editor);
        shadowOf(activity).receiveResult(opened.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("[ ]chat [ ]LED Flash on Notification [ ]Mail [x]News ", rows(activity));

        editor = Robolectric.buildActivity(EditUserActivity.class, opened.intent).setup().get();
        editor.findViewById(R.id.cbox_enable_notification).performClick();
        EditUserActivityTest.press_back(editor);
        shadowOf(activity).receiveResult(opened.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("[ ]chat [ ]LED Flash on Notification [ ]Mail [ ]News ", rows(activity));
    }

    @Test
    public void grantedPermissionsLeadToTheNotificationAccessPrompt() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        AppsActivity activity = start();
        click_dialog_button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationService.class.getName());
        start();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedPermissionsShowTheMessage() {
        AppsActivity activity = start();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Flashing the LED needs the camera and phone state permissions.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());

        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("read notifications"));
    }

    @Test
    public void rationaleButtonsProceedOrCancel() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        AppsActivity activity = start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        click_dialog_button(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        start();
        click_dialog_button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Flashing the LED needs the camera and phone state permissions.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeUnpaidLeavesTheTrialAndPaidSavesTheFullVersion() {
        AppsActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_upgrade);
        assertEquals("The upgrade was not completed.", ShadowToast.getTextOfLatestToast());
        app_defines.get_pref_record(false, app);
        assertFalse(app_defines.b_full_version);

        StoreBilling.set_paid_for_test(true);
        shadowOf(activity).clickMenuItem(R.id.action_upgrade);
        app_defines.b_full_version = false;
        app_defines.get_pref_record(false, app);
        assertTrue(app_defines.b_full_version);
    }
}
