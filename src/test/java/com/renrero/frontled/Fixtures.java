package com.renrero.frontled;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import billing.StoreBilling;

/** Set-up shared by the tests: the app keeps its settings in statics, which outlive each test's app. */
final class Fixtures {
    static void reset() {
        app_defines.s_app_folder_path = "";
        app_defines.b_setup_completed = false;
        app_defines.b_full_version = false;
        app_defines.b_disable_on_phone = false;
        app_defines.b_disable_on_silent = false;
        app_defines.b_disable_on_vibrate = false;
        app_defines.b_disable_on_normal = false;
        NotificationService.i_demo_counter = 0;
        StoreBilling.set_paid_for_test(false);
    }

    /** The folder that AppsActivity sets on first start. */
    static void use_files_folder() {
        app_defines.s_app_folder_path = RuntimeEnvironment.getApplication().getFilesDir().getPath();
    }

    /** An apps.txt or prefs.txt line as EditUserActivity.save_form writes it. */
    static String record(String name, String pname, String pattern, int delay, int repeat, int camera, boolean enabled) {
        return name + "::" + pname + "::default::1::100::0::false::false::0::" + delay + "::" + pattern + "::"
                + repeat + "::false::" + pname + "::" + camera + "::" + enabled;
    }

    /** Writes a file into the folder that use_files_folder points the app at. */
    static void write(String file_name, String... lines) throws Exception {
        FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), file_name));
        for (String line : lines) {
            out.write(line + "\r\n");
        }
        out.close();
    }

    static String read(String file_name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), file_name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    static void install_launcher_app(String pname, String label) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pname;
        activity.name = pname + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = pname;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName(pname, activity.name), launcher);
    }

    /** The view in the tree whose text is this, as a user finds a button by its label. */
    static View find_by_text(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find_by_text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
