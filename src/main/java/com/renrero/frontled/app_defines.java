/*
 * Holds the app's global settings in static fields and persists them as one "::" separated string
 * of 21 fields under a single SharedPreferences key. get_pref_record(false, ...) must run before
 * the statics are read, since until then they hold only their defaults; NotificationService and
 * SettingsActivity call it before use. Alongside sit the repeat labels, font sizes and ringtone
 * asset names used as lookup tables, a SHA-1 hex helper that set_default_mp3_from_signature
 * applies to the package signature, and get_default_ringtone, which reads an asset into a string.
 */
package com.renrero.frontled;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class app_defines {
    /**
     * Field 0 of the record; the directory where NotificationService looks for apps.txt and
     * prefs.txt.
     */
    static String s_app_folder_path = "";
    /**
     * Overwritten with whatever context each get_pref_record call receives.
     */
    static Context g_context = null;
    static String s_global_ringtone = "default";
    static String s_custom_led = "";
    static String s_default_mp3 = "";
    static String s_temp_v = "";
    static int i_global_volume = 100;
    static int i_global_ringtone_repeat = 0;
    static int i_global_ringtone_type = 1;
    static int i_global_led_delay = 4;
    static int currentVolume = -1;
    static int i_global_led_repeat = 0;
    static int i_global_led = 0;
    static int i_global_fontsize = 5;
    static boolean b_global_vibrate = false;
    static boolean b_global_shake = true;
    static boolean b_global_wave = false;
    static boolean b_setup_completed = false;
    static boolean b_adjust_volume = false;
    static boolean b_disable_on_phone = false;
    static boolean b_disable_on_silent = false;
    static boolean b_disable_on_vibrate = false;
    static boolean b_disable_on_normal = false;
    static boolean b_v1_data_copied = false;
    static boolean b_full_version = false;

    /**
     * Labels matching NotificationService.i_repeat_times index for index, e.g. index 15 is "50
     * Times" here and 50 there.
     */
    static final String[] s_repeat_times =
            {"No Repeat", "Once", "Twice", "Three Times", "Four Times", "Five Times",
                    "Six Times", "Seven Times", "Eight Times", "Nine Times",
                    "10 Times", "15 Times", "20 Times", "25 Times", "30 Times",
                    "50 Times","100 Times","200 Times","300 Times","400 Times","500 Times","600 Times","700 Times","800 Times","900 Times","1000 Times"};
    /**
     * Sixteen sizes where index n gives 10 + 2n, so 0 is 10 and 15 is 40.
     */
    static final int i_fontsize [] =
            {10,12,14,16,18,20,22,24,26,28,30,32,34,36,38,40};

    /**
     * Asset file names; index 0 is none.mp3.
     */
    static final String s_ringtones[] =
            {"none.mp3",
                "MsgTone_bb.mp3",
                "MsgTone_bbb.mp3",
                "MsgTone_best_notification.mp3",
                "MsgTone_book.mp3",
                "MsgTone_car_lock_.mp3",
                "MsgTone_echo.mp3",
                "MsgTone_haha.mp3",
                "MsgTone_horn.mp3",
                "MsgTone_kimmunicator.mp3",
                "MsgTone_message.mp3",
                "MsgTone_ping.mp3",
                "MsgTone_pop.mp3",
                "MsgTone_pranger.mp3",
                "MsgTone_pstpst.mp3",
                "MsgTone_spice_whistle.mp3",
                "MsgTone_tone2.mp3",
                "MsgTone_whistle2.mp3",
                "MsgTone_window.mp3",
                "Tone_birds.mp3",
                "Tone_CandyDrop.mp3",
                "Tone_cobalt.mp3",
                "Tone_cola.mp3",
                "Tone_creative.mp3",
                "Tone_Cute_sms.mp3",
                "Tone_DaDaDa.mp3",
                "Tone_fantastic.mp3",
                "Tone_fifaworld.mp3",
                "Tone_galaxys5.mp3",
                "Tone_icq.mp3",
                "Tone_lightsaber.mp3",
                "Tone_lightspeed.mp3",
                "Tone_mario_coin.mp3",
                "Tone_metalalert.mp3",
                "Tone_moonbean.mp3",
                "Tone_naruto.mp3",
                "Tone_nexun.mp3",
                "Tone_notify.mp3",
                "Tone_nudge.mp3",
                "Tone_oink_oink.mp3",
                "Tone_onthehunt.mp3",
                "Tone_Perfect.mp3",
                "Tone_pixie.mp3",
                "Tone_pizzicato.mp3",
                "Tone_sirius.mp3",
                "Tone_slove.mp3",
                "Tone_SoftDing.mp3",
                "Tone_sonar.mp3",
                "Tone_spirit.mp3",
                "Tone_sweet.mp3",
                "Tone_sword.mp3",
                "Tone_TicTic.mp3",
                "Tone_tokyodrift.mp3",
                "Tone_tweeter.mp3",
                "Tone_Twitter.mp3",
                "Tone_undertakerbell.mp3",
                "Tone_vespa_horn.mp3",
                "Tone_walle.mp3",
                "Tone_woo_hoo.mp3",
                "Tone_xenon.mp3",
                "Tone_yoda.mp3",
                "Tone_yougottxt.mp3",
                "Action.m4a",
                "Balance.m4a",
                "Considerate.m4a",
                "Prompt.m4a",
                "Urgent1.m4a",
                "Tone_Silent.mp3"

            };

    /**
     * With action false the stored record is parsed into the statics; with true the statics are
     * written out. Returns true only after a record was read or written; a missing record, missing
     * preferences or any exception gives false.
     */
    public static boolean get_pref_record (boolean action, Context context) {
        g_context = context;
        boolean ret = false;
        try {
            // The default preferences file is app-wide, so every caller shares this one key
            // whatever context it passes.
            SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(context);
            String id = "id_camled_prefs";
            String result = "";
            if (shared_pref != null) {
                if (!action) {
                    result = shared_pref.getString(id, "");
                    // An empty result means nothing was ever saved, so every static keeps its
                    // default.
                    if (!result.isEmpty()) {
                        // A record with fewer than 21 fields, or a non-number in an int slot,
                        // throws into the catch below, and fields parsed before that point keep
                        // their new values; flag slots take false for anything but "true". A field
                        // that itself contains "::" shifts every later field by one.
                        String[] record = result.split("::");
                        s_app_folder_path = record[0];
                        s_global_ringtone = record[1];
                        i_global_ringtone_type = Integer.parseInt(record[2]);
                        i_global_ringtone_repeat = Integer.parseInt(record[3]);
                        i_global_volume = Integer.parseInt(record[4]);
                        b_global_vibrate = Boolean.parseBoolean(record[5]);
                        b_setup_completed = Boolean.parseBoolean(record[6]);
                        i_global_led = Integer.parseInt(record[7]);
                        i_global_led_delay = Integer.parseInt(record[8]);
                        b_global_shake = Boolean.parseBoolean(record[9]);
                        b_global_wave = Boolean.parseBoolean(record[10]);
                        s_custom_led = record[11];
                        i_global_led_repeat = Integer.parseInt(record[12]);
                        b_adjust_volume = Boolean.parseBoolean(record[13]);
                        b_disable_on_phone = Boolean.parseBoolean(record[14]);
                        i_global_fontsize = Integer.parseInt(record[15]);
                        b_v1_data_copied = Boolean.parseBoolean(record[16]);
                        b_full_version = Boolean.parseBoolean(record[17]);
                        b_disable_on_silent = Boolean.parseBoolean(record[18]);
                        b_disable_on_vibrate = Boolean.parseBoolean(record[19]);
                        b_disable_on_normal = Boolean.parseBoolean(record[20]);
                        // Undoes the NONE placeholder the write path stores for an empty custom
                        // LED string.
                        if (s_custom_led.equals("NONE"))
                            s_custom_led = "";
                        ret = true;
                    }
                }
                else {
                    SharedPreferences.Editor mEdit = shared_pref.edit();
                    if (mEdit != null) {
                        // remove and putString go into one edit, so commit applies them together
                        // and the key ends up holding only the new record.
                        mEdit.remove(id);
                        // This changes the static itself, so after a save s_custom_led reads NONE
                        // in memory until the next load turns it back to empty.
                        if (s_custom_led.isEmpty())
                            s_custom_led = "NONE";

                        // Field order here must match the read indices 0 to 20 above; a field
                        // added or moved on one side shifts everything after it on the other.
                        result = s_app_folder_path + "::" +
                                s_global_ringtone + "::" +
                                String.valueOf(i_global_ringtone_type) + "::" +
                                String.valueOf(i_global_ringtone_repeat) + "::" +
                                String.valueOf(i_global_volume) + "::" +
                                String.valueOf(b_global_vibrate) + "::" +
                                String.valueOf(b_setup_completed) + "::" +
                                String.valueOf(i_global_led) + "::" +
                                String.valueOf(i_global_led_delay) + "::" +
                                String.valueOf(b_global_shake) + "::" +
                                String.valueOf(b_global_wave) + "::" +
                                s_custom_led + "::" +
                                String.valueOf(i_global_led_repeat) + "::" +
                                String.valueOf(b_adjust_volume) + "::" +
                                String.valueOf(b_disable_on_phone) + "::" +
                                String.valueOf(i_global_fontsize) + "::" +
                                String.valueOf(b_v1_data_copied) + "::" +
                                String.valueOf(b_full_version) + "::" +
                                String.valueOf(b_disable_on_silent) + "::" +
                                String.valueOf(b_disable_on_vibrate) + "::" +
                                String.valueOf(b_disable_on_normal);
                        mEdit.putString(id, result);
                        // commit writes to storage before returning.
                        mEdit.commit();
                        ret = true;
                    }
                }
            }
        }
        catch (Exception e) {
            // Exceptions are swallowed, leaving ret false.
            e.toString();
        }
        return ret;
    }

    public static void write_log(String text) {
    }

    /**
     * Returns the SHA-1 digest of the string's UTF-8 bytes as 40 lowercase hex characters.
     */
    public static String sha1_hex (String string) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        sha1.reset();
        byte[] result = null;
        byte[] buffer = string.getBytes("UTF-8");
        sha1.update(buffer);
        result = sha1.digest();

        String hexString = "";
        for (int i = 0; i < result.length; i++) {
            // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte 0x0a
            // gives 266, "10a", then "0a"; byte -1 masks to 255, gives 511, "1ff", then "ff".
            hexString += Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1);
        }
        return hexString;

    }

    /**
     * On success s_default_mp3 holds the hex SHA-1 of the first signing certificate's char string;
     * any failure leaves it empty.
     */
    public static void set_default_mp3_from_signature (Context context) {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),  PackageManager.GET_SIGNATURES);
            s_default_mp3 = sha1_hex(info.signatures[0].toCharsString());
        }
        catch(Exception e)
        {
            e.toString();
            s_default_mp3 = "";
        }
    }

    /**
     * Returns true when PackageManager knows targetPackage; a NameNotFoundException or any other
     * error gives false.
     */
    private boolean packageExists(Context c, String targetPackage){
        boolean ret = false;
        try {
            ApplicationInfo info =
                    c.getPackageManager().getApplicationInfo(targetPackage, 0);
            if (info != null)
                ret = true;
        }
        catch (Exception e) {
        }
        return ret;
    }

    public static String get_default_ringtone(Context context) {
        // The decoded asset name is both the file to open and the value returned when opening
        // fails or nothing is read.
        byte[] result = Base64.decode("VG9uZV9kZWZhdWx0Lm1wMw==", 0);
        String text = new String (result);
        try {
            InputStream myInput = context.getAssets().open(text);
            byte[] buffer = new byte[2048];
            // A single read takes at most 2048 bytes, so content past that is not returned.
            int size = myInput.read(buffer);
            myInput.close();
            // An empty asset makes read return -1, so the name is returned instead.
            if (size > 0) {
                // The whole buffer is converted with the default charset, so a file shorter than
                // 2048 bytes yields trailing zero characters after its text.
                text = new String(buffer);
            }
        } catch (IOException e) {
        }

        return text;
    }

    public static boolean is_exist() {
        return false;
    }
}
