package com.renrero.frontled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditUserActivityTest {
    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.use_files_folder();
    }

    static EditUserActivity open_app(String name, String pname) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditUserActivity.class)
                .putExtra("app_name", name).putExtra("package_name", pname);
        return Robolectric.buildActivity(EditUserActivity.class, intent).setup().get();
    }

    static void click(EditUserActivity activity, String label) {
        Fixtures.find_by_text(activity.getWindow().getDecorView(), label).performClick();
    }

    static void press_back(EditUserActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void patternIsBuiltSavedOnBackAndShownOnReopen() throws Exception {
        EditUserActivity activity = open_app("Mail", "com.example.mail");
        activity.findViewById(R.id.cbox_enable_notification).performClick();
        click(activity, "100");
        click(activity, "200");
        click(activity, "1500");
        click(activity, "Remove last step");
        ((Spinner) activity.findViewById(R.id.spinner_camera_type)).setSelection(1);
        press_back(activity);

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("new", false));
        assertEquals(Fixtures.record("Mail", "com.example.mail", "100-200", 0, 0, 1, true) + "\r\n", Fixtures.read("apps.txt"));

        EditUserActivity reopened = open_app("Mail", "com.example.mail");
        assertEquals("100-200", ((TextView) reopened.findViewById(R.id.txt_delays)).getText().toString());
        assertTrue(((Switch) reopened.findViewById(R.id.cbox_enable_notification)).isChecked());
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.spinner_camera_type)).getSelectedItemPosition());
    }

    @Test
    public void enabledEntryWithoutPatternIsRefused() throws Exception {
        EditUserActivity activity = open_app("Mail", "com.example.mail");
        activity.findViewById(R.id.cbox_enable_notification).performClick();
        press_back(activity);

        assertFalse(activity.isFinishing());
        assertEquals("You need to set a  Flash Pattern.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Fixtures.read("apps.txt"));
    }

    @Test
    public void deleteMenuConfirmedRemovesTheRecord() throws Exception {
        String chat = Fixtures.record("Chat", "com.example.chat", "300", 0, 0, 0, true);
        Fixtures.write("apps.txt", Fixtures.record("Mail", "com.example.mail", "100", 0, 0, 0, true), chat);
        EditUserActivity activity = open_app("Mail", "com.example.mail");
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("removed", false));
        assertEquals(chat + "\n", Fixtures.read("apps.txt"));
    }
}
