/*
 * Shows four switches for the on-phone, silent, vibrate and normal-ringer disable flags held in
 * app_defines and saves them through get_pref_record when the user leaves by Back or the Up
 * button. The switches start from the stored record, which onCreate loads before setting them.
 * Without the full version only the on-phone switch is saved, and an alert says so. A one-shot
 * timer clears b_startup a second after creation.
 */
package com.renrero.frontled;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends AppCompatActivity {
    Switch cb_on_the_phone;
    Switch cb_disable_on_silent;
    Switch cb_disable_on_vibrate;
    Switch cb_disable_on_normal;
    SeekBar repeatSeek;
    SeekBar levelSeek;
    SeekBar ledRepeatSeek;
    Spinner ledcolor_spinner;
    Spinner leddelay_spinner;
    Spinner ringtone_spinner;
    Spinner fontsize_spinner;
    RelativeLayout layout_volume;
    RelativeLayout layout_leddelay;
    HorizontalScrollView horiz_custom_led;
    TextView custom_led_text;
    boolean b_edit_user;
    int currentVolume = -1;
    /**
     * The Timer owns a background thread; Task cancels it after its single run.
     */
    Timer timer = new Timer();
    boolean b_startup = true;
    boolean b_mp3_playing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupActionBar();
        app_defines.get_pref_record(false, getApplicationContext());
        cb_on_the_phone = (Switch)findViewById(R.id.cbox_disable_on_phone);
        cb_disable_on_silent = (Switch)findViewById(R.id.cbox_disable_on_silent);
        cb_disable_on_vibrate = (Switch)findViewById(R.id.cbox_disable_on_vibrate);
        cb_disable_on_normal = (Switch)findViewById(R.id.cbox_disable_on_normal);
        cb_on_the_phone.setChecked(app_defines.b_disable_on_phone);
        cb_disable_on_silent.setChecked(app_defines.b_disable_on_silent);
        cb_disable_on_vibrate.setChecked(app_defines.b_disable_on_vibrate);
        cb_disable_on_normal.setChecked(app_defines.b_disable_on_normal);

        setTitle("Settings");
        // Task runs once after 1000 ms on the timer thread, not the UI thread.
        timer.schedule(new Task(), 1000);
        if (!app_defines.b_full_version) {
            alert("This is the trial version.  Silent, Vibrate and On Phone features are disabled.  Please upgrade to the full version from the main screen.");
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // save_form_data always returns true, so Back always saves, finishes and consumes the
            // key.
            if (save_form_data()) {
                finish();
                return true;
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, handled or not, returns true and so is reported as consumed.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            {
                if (save_form_data()) {
                    finish();
                }
                break;
            }
        }
        return true;
    }

    private boolean save_form_data() {
        app_defines.b_disable_on_phone = cb_on_the_phone.isChecked();
        // In the free version the silent, vibrate and normal switches can be toggled, but their
        // values are dropped and the stored flags stay as they were.
        if (app_defines.b_full_version) {
            app_defines.b_disable_on_silent = cb_disable_on_silent.isChecked();
            app_defines.b_disable_on_vibrate = cb_disable_on_vibrate.isChecked();
            app_defines.b_disable_on_normal = cb_disable_on_normal.isChecked();
        }

        // Writes the whole app_defines record, so any other static changed in memory elsewhere is
        // saved here too.
        app_defines.get_pref_record(true, this);
        return true;
    }

    public void onEditNotificationClicked (View v) {
        Intent myIntent = new Intent(getApplicationContext(), EditUserActivity.class);
        startActivityForResult(myIntent, 1);
    }

    void alert (String text) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(getString(R.string.ID_APP_NAME));
        bld.setMessage(text);
        // A null listener means OK only dismisses the dialog.
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    class Task extends TimerTask {

        @Override
        public void run() {
            b_startup = false;
            // Cancelling from inside its own task ends the timer thread once this run returns, and
            // the cancelled Timer accepts no further schedules.
            timer.cancel(); //Terminate the timer thread
        }
    }
}
