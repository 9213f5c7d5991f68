/*
 * Listens for posted notifications and, when the posting app has settings on file, schedules an
 * LED run through CameraService. Each notification passes in order through data extraction and
 * logging, a call-state check, a ringer-mode check against the app_defines flags reloaded by
 * get_pref_record, and is_app_exists, which reads per-app settings from apps.txt or falls back to
 * the first line of prefs.txt. That lookup writes static fields, which are then copied into the
 * single shared UserLED handed to CameraService 500 ms later on the main thread. Unless the full
 * version flag is set, every eleventh matched notification also shows an upgrade notice.
 */
package com.renrero.frontled;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NotificationService extends NotificationListenerService {
    Context mContext;

    static final int ID_FLIP_UP = 1;

    static AsyncTask ledTask = null;
    static Vibrator myVibrator;
    static MediaPlayer myMediaPlayer = null;
    static NotificationManager notificationManager = null;
    static Notification notification = null;
    static int msInterval = 850;
    static int i_ringtone_mode;
    static int i_led_color = 0;
    static int i_demo_counter = 0;

    /**
     * These per-app settings, like i_led_color above, are static, so they outlive the service
     * instance and keep whatever the last is_app_exists call parsed, even when that call then
     * returned false.
     */
    static String s_ringtone = "default";
    static String s_original_name = "";
    static String s_custom_delay = "";
    static int i_volume = 100;
    static int i_ringtone_repeat = 0;
    static int i_ringtone_type = 1;
    static int currentVolume = -1;
    static int i_repeat_counter = 0;
    static int i_led_repeat = 0;
    static int i_leddelay = 0;
    static int i_device_facing = -1;
    static int i_camera_type = 0;
    static int i_current_user_ringtone = -1;
    static int i_app_type = 0;
    static int i_usage_counter = 0;
    static boolean b_vip = false;
    static boolean b_vibrate = false;
    static boolean b_busy = false;
    static boolean b_playing_ringtone = false;
    static boolean b_kill_led_task = false;
    static boolean b_is_led_still_blinking = false;
    static boolean b_adjust_volume = false;
    static boolean b_enabled_notification = false;

    /**
     * Repeat counts kept index for index with app_defines.s_repeat_times; both have 26 entries, so
     * index 16 is "100 Times" there and 100 here.
     */
    static final int[] i_repeat_times =
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 30, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    /**
     * Fourteen delay steps rising from 100 to 5000; the stored LED delay goes to UserLED as a raw
     * index and is not looked up in this table here.
     */
    static final int[] i_led_delay = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000, 5000};
    /**
     * Colors packed as 0xAARRGGBB with full alpha; the first two entries are 0.
     */
    static final int[] i_led_colors = {
            0,
            0,
            0xFF0000FF, // BLUE
            0xFF00FFFF, // CYAN
            0xFF00FF00, // GREEN
            0xFFFF00FF, // MAGENTA
            0xFFFF0000, // RED
            0xFFFFFFFF, // WHITE
            0xFFFFFF00  // YELLOW

    };

    static ArrayList<UserLED> m_userLED = null;
    /**
     * One UserLED shared by every notification; its fields are overwritten each time rather than a
     * new object being built.
     */
    static UserLED mUserLED;
    TelephonyManager telephonyManager;

    private class startLEDTask extends AsyncTask<Void, Void, Void> {

        private int counter = 0;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            task_done();
        }

        void task_done() {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mContext is the service itself and is what the delayed runnable hands to CameraService.
        mContext = this;
        m_userLED = new ArrayList<UserLED>();
        mUserLED = new UserLED();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        String pack     = "";
        String ticker   = "";
        String title    = "";
        String text     = "";

        // A missing title or text extra makes getString or getCharSequence return null, so trim or
        // toString throws; the catch logs it and the method carries on with the package name and
        // whatever strings were read before the throw.
        try {
            pack   = sbn.getPackageName();
            if (sbn.getNotification().tickerText != null)
                ticker = sbn.getNotification().tickerText.toString();
            Bundle extras = sbn.getNotification().extras;
            if (extras != null) {
                title = extras.getString(Notification.EXTRA_TITLE).trim();
                text = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
            app_defines.write_log(pack + "::" + ticker + "::" + title + "::" + text);

        } catch (Exception e) {
            app_defines.write_log("onNotificationPosted: problem getting data. " + e.getMessage());
        }
        // Without a package name there is nothing to match in apps.txt, so the notification is
        // dropped.
        if (pack == null || pack.isEmpty()) {
            app_defines.write_log("onNotificationPosted: pack is NULL");
            return;
        }
        Log.d("FrontLEd:", "Package: " + pack + " Ticker: " + ticker + " Title: " + title + " Text: " + text);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int state = telephonyManager.getCallState();
        // Reloads the shared flags on every notification, so changes saved from SettingsActivity
        // apply to the next one.
        app_defines.get_pref_record(false, this);
        // Both ringing and off-hook count as being on the phone.
        if (state != TelephonyManager.CALL_STATE_IDLE && app_defines.b_disable_on_phone)
            return;
        app_defines.get_pref_record(false, mContext);
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Each ringer mode has its own disable flag; with all three set, no notification gets past
        // this point.
        if (
                (app_defines.b_disable_on_silent && audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) ||
                        (app_defines.b_disable_on_vibrate && audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) ||
                        (app_defines.b_disable_on_normal && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                )
            return;
        // An enabled apps.txt line for this package is tried first; otherwise type 1 takes the
        // first line of prefs.txt, so an app is dropped only when prefs.txt is missing, starts
        // with an empty line or cannot be parsed.
        boolean found = is_app_exists(0, pack);
        if (!found)
            found = is_app_exists(1, "");
        if (!found) {
            Log.d("FontLED Notification:", "App no found: " + pack);
            return;
        }
        // In the free version the static counter runs 1 to 11 over matched notifications, fires on
        // 11 and restarts at 0, so every eleventh match shows the notice.
        if (++i_demo_counter > 10 && !app_defines.b_full_version) {
            i_demo_counter = 0;
            show_upgrade_notification();
        }

        try {
            // The runnable reads mUserLED when it runs, not when posted, so a second match within
            // 500 ms replaces the values both runs see.
            Handler handler = new Handler(Looper.getMainLooper());
            // The stored repeat setting indexes i_repeat_times, which counts extra runs, so 0 gives
            // one run and 11 ("15 Times") sixteen.
            mUserLED.led_max_repeat = i_repeat_times[i_led_repeat]+1;
            mUserLED.led_delay_pattern = s_custom_delay;
            mUserLED.camera_type = i_camera_type;
            mUserLED.led_delay = i_leddelay;
            Log.d("FontLED Notification:", "Found app: " + pack + " Delay: " + s_custom_delay + " repeat: " + i_led_repeat);

            handler.postDelayed(new Runnable() {
                public void run() {
                    CameraService.startToStartRecording(mContext, null, mUserLED);
                }
            }, 500);
        } catch (Exception e) {
            // For example a stored repeat index above 25 overflows i_repeat_times and lands here,
            // so nothing is scheduled for that notification.
            e.toString();
        }


    }

    /**
     * Removed notifications take no action.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    //Given a package name check if it exists in the filter list
    private boolean is_app_exists(int type, String app) {
        // Type 0 searches apps.txt for the line whose field 1 equals the package; type 1 ignores
        // app and accepts the first line of prefs.txt.
        String inName = app_defines.s_app_folder_path + "/apps.txt";
        if (type == 1)
            inName = app_defines.s_app_folder_path + "/prefs.txt";
        boolean found = false;
        int count = 0;

        File infile = new File(inName);
        try (InputStream instream = new FileInputStream(infile)) {

            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            String reqLine;
            // Reading stops at end of file or at the first empty line, so lines after a blank one
            // are never seen.
            for (reqLine = in.readLine(); reqLine != null && !reqLine.isEmpty(); reqLine = in.readLine()) {
                String[] item = reqLine.split("::");
                ++count;
                // A matching line needs at least 16 "::" fields, and field 13 is skipped. A
                // shorter line throws. The file is closed and the catch returns false, but statics
                // assigned before the throw keep their new values.
                if (item.length > 0) {
                    if (type == 1 || app.equals(item[1])) {
                        s_original_name = item[1];
                        s_ringtone = item[2];
                        i_ringtone_type = Integer.parseInt(item[3]);
                        i_volume = Integer.parseInt(item[4]);
                        i_ringtone_repeat = Integer.parseInt(item[5]);
                        b_vibrate = Boolean.parseBoolean(item[6]);
                        b_vip = Boolean.parseBoolean(item[7]);
                        i_led_color = Integer.parseInt(item[8]);
                        i_leddelay = Integer.parseInt(item[9]);
                        s_custom_delay = item[10];
                        i_led_repeat = Integer.parseInt(item[11]);
                        b_adjust_volume = Boolean.parseBoolean(item[12]);
                        i_camera_type = Integer.parseInt(item[14]);
                        b_enabled_notification = Boolean.parseBoolean(item[15]);
                        // A type 0 match whose field 15 is false keeps searching, so with a
                        // disabled first entry and an enabled second one for the same package, the
                        // second entry's settings win.
                        if (type == 1 || (type == 0 && b_enabled_notification)) {
                            found = true;
                            break;
                        }
                    }

                }
            }
            in.close();
        } catch (Exception e) {
        }

        return found;
    }

    private void stop_notification() {
        app_defines.write_log("incoming BBM: stop_notification()");

        // The flag is static, so it stays raised for every later reader until something sets it
        // back to false.
        b_kill_led_task = true;
        if (app_defines.s_temp_v != null && !app_defines.s_temp_v.isEmpty() &&
                !app_defines.s_temp_v.equals("com.android.vending")) {
        }
    }

    /**
     * Returns true when any display is not off, that is, when the screen is on. Before API 20 it
     * falls back to PowerManager.isScreenOn.
     */
    private boolean is_screen_on() {
        boolean is_screen_on = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
            // Doze and other states that are not STATE_OFF count as on.
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    is_screen_on = true;
                    break;
                }
            }

            return is_screen_on;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    void show_upgrade_notification() {
        try {
            Intent notificationIntent = new Intent(this, AppsActivity.class);
            // Request code and flags are 0, so repeated calls get a PendingIntent for the same
            // AppsActivity intent.
            PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(this)
                    .setTicker(getString(R.string.ID_APP_NAME))
                    .setSmallIcon(R.drawable.ic_bell_32x32)
                    .setContentTitle("Free Version")
                    .setContentText("Please upgrade " + getString(R.string.ID_APP_NAME))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Cancelling id 1234 before notify replaces any earlier upgrade notice, so at most one
            // is shown; auto-cancel removes it once tapped.
            notificationManager.cancel(1234);
            notificationManager.notify(1234, notification);
        } catch (Exception e) {
        }
    }
}
