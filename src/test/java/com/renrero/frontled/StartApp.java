/*
 * Fills Robolectric's package manager with three launcher apps, sets up AppsActivity, and prints
 * its title plus one line per row of apps_list, showing the screen without a device.
 */
package com.renrero.frontled;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the launcher screen in Robolectric, the app's host here, with three launcher
 * apps installed in its package manager, and prints what it shows. Run it with
 * mvn -q test -Dtest=StartApp; it is not part of the test run and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Fixtures.install_launcher_app("com.example.mail", "Mail");
        Fixtures.install_launcher_app("com.example.chat", "Chat");
        Fixtures.install_launcher_app("com.example.news", "News");
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        System.out.println("Screen: " + activity.getTitle());
        ListView list = (ListView) activity.findViewById(R.id.apps_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is a PInfo; "[x]" marks one whose checked flag is set, followed by its name
            // and package.
            PInfo app = (PInfo) list.getItemAtPosition(i);
            System.out.println((app.checked ? "[x] " : "[ ] ") + app.appname + "  (" + app.pname + ")");
        }
    }
}
