/*
 * Checks how NotificationService reacts to posted notifications. Each test looks at whether a
 * CameraService start request appears once 500 ms of scheduler time pass, and at which LED
 * settings end up in CameraService.s_user_led. setUp writes an apps.txt holding an enabled Mail
 * record and a disabled Chat record, grants the phone-state permission, and only then creates the
 * service, so every test starts from those two records. Tests that change the app_defines switches
 * call get_pref_record(true, app) to write the statics to the saved record before they post. post
 * calls onNotificationPosted directly rather than going through the system listener.
 */
package com.renrero.frontled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationService service;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Fixtures.use_files_folder();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Mail is enabled (last argument true), with pattern "100-200" and repeat position 11;
        // Chat carries "300" but is not enabled, which the fallback test relies on.
        Fixtures.write("apps.txt", Fixtures.record("Mail", "com.example.mail", "100-200", 0, 11, 0, true),
                Fixtures.record("Chat", "com.example.chat", "300", 0, 0, 0, false));
        service = Robolectric.setupService(NotificationService.class);
    }

    void post(String pname) {
        // Uses pname as both package and tag, with id 1, an empty Notification and the current
        // user handle.
        service.onNotificationPosted(new StatusBarNotification(pname, pname, 1, null, 0, 0, 0,
                new Notification(), Process.myUserHandle(), 0));
    }

    /** The CameraService request that the posted notification led to, once 500 ms have passed. */
    Intent camera_request() {
        CameraServiceTest.idle_for(500);
        // getNextStartedService removes the request it returns and gives null when nothing was
        // started, which is what the suppression tests assert.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void enabledAppStartsCameraServiceWithItsPatternHalfASecondLater() {
        post("com.example.mail");
        // At 499 ms nothing has started yet; peek leaves the queue as it is, so the request made
        // one millisecond later is the next one taken.
        CameraServiceTest.idle_for(499);
        assertNull(shadowOf(app).peekNextStartedService());
        CameraServiceTest.idle_for(1);
        assertEquals(CameraService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertEquals("100-200", CameraService.s_user_led.led_delay_pattern);
        // Repeat position 11 is "15 Times": one run and 15 repeats.
        assertEquals(16, CameraService.s_user_led.led_max_repeat);
    }

    @Test
    public void suppressionSwitchesKeepTheLedDark() {
        // Both switches are saved at once. The call state below then triggers the phone rule, and
        // afterwards the ringer mode triggers the silent rule, each on its own post.
        app_defines.b_disable_on_phone = true;
        app_defines.b_disable_on_silent = true;
        app_defines.get_pref_record(true, app);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        post("com.example.mail");
        assertNull(camera_request());

        // Returning the line to idle removes the call as a reason, so only the silent ringer can
        // hold this post back.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        post("com.example.mail");
        assertNull(camera_request());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // A normal ringer and an idle line together let the request through, which shows the two
        // empty results came from the switches and not from the Mail record.
        post("com.example.mail");
        assertEquals(CameraService.ACTION_START, camera_request().getAction());
    }

    @Test
    public void appWithoutEnabledRecordFallsBackToTheGlobalPattern() throws Exception {
        // Chat's record is disabled and News has no record, and there is no prefs.txt yet, so
        // neither post leads to a request.
        post("com.example.chat");
        post("com.example.news");
        assertNull(camera_request());

        // An enabled global record with "700" makes the disabled Chat app light up with that
        // pattern on its next post.
        Fixtures.write("prefs.txt", Fixtures.record("prefs", "", "700", 0, 0, 0, true));
        post("com.example.chat");
        assertEquals(CameraService.ACTION_START, camera_request().getAction());
        assertEquals("700", CameraService.s_user_led.led_delay_pattern);
    }

    @Test
    public void everyEleventhMatchInTheFreeVersionPostsTheUpgradeNotice() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ten matching posts leave the notification manager empty; the eleventh posts notice 1234,
        // titled "Free Version", whose tap opens AppsActivity.
        for (int i = 0; i < 10; i++) {
            post("com.example.mail");
        }
        assertEquals(0, shadowOf(manager).size());
        post("com.example.mail");
        Notification notice = shadowOf(manager).getNotification(1234);
        assertEquals("Free Version", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(AppsActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        manager.cancelAll();
        // With the full-version flag saved, eleven more matches, enough to reach the notice again,
        // post nothing.
        app_defines.b_full_version = true;
        app_defines.get_pref_record(true, app);
        for (int i = 0; i < 11; i++) {
            post("com.example.mail");
        }
        assertEquals(0, shadowOf(manager).size());
    }
}
