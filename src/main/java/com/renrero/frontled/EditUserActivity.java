/*
 * Edits the LED flash settings of one notification source: either a single app record in apps.txt
 * or the global record in prefs.txt, both under app_defines.s_app_folder_path. onCreate picks the
 * mode from the intent extras, loads the matching record with get_user into the activity's fields,
 * and binds those fields to two seek bars, a camera spinner, an enable switch and a pattern text
 * built by the delay buttons. Leaving through Back or Up runs save_form, which joins the fields
 * into a '::'-separated record and passes it to save_user to replace or append the line. The Test
 * button plays the current, unsaved settings through CameraService.
 */
package com.renrero.frontled;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Timer;
import java.util.TimerTask;


/**
 * Every editable setting lives in a plain field: get_user fills the fields, the listeners and
 * buttons change them, and save_form reads them back. A new setting therefore needs a field, the
 * same record position in both get_user and save_form, and a control.
 */
public class EditUserActivity extends AppCompatActivity{
     private static final int FILE_SELECT_CODE = 0;
     /**
      * s_name and i_type carry the delete target from the menu handler into the dialog's OK
      * listener. s_custom_delays is the flash pattern as dash-separated milliseconds, such as
      * "100-300-100", and is empty when no pattern is set.
      */
     String s_name,s_original_name = "",s_custom_delays,s_app_name,s_package_name;
     int i_type;
     String s_username = "";
     String s_ringtone = "default";
     int i_volume = 100;
     int i_ringtone_repeat = 0;
     int i_ringtone_type = 1;
     int i_led_color = 0;
    /**
     * Holds the delay seek position, not milliseconds: position 4 is shown as (4 + 1) * 100 =
     * 500ms.
     */
    int i_led_delay = 0;
    int i_led_repeat = 0;
    int i_camera_type = 0;
     boolean b_vip = false;
     boolean b_vibrate = false;
     boolean b_edit_user = false;
     /**
      * Stays true for the first two seconds so the seek listeners do not write the progress
      * changes made while the form is filled; Task clears it.
      */
     boolean b_startup = true;
     boolean b_adjust_volume = false;
    boolean is_edit_prefs = true;
    boolean b_enabled_notification = false;
    Timer timer = new Timer();
    Switch enableSwitch;

    TextView tvCustomDelay;
    Spinner camera_spinner;
    SeekBar delaySeek,repeatSeek;

    /**
     * True while a Test run is active; it decides whether the Test button stops or starts, and
     * save_form stops a running test before leaving.
     */
    boolean isPlaying = false;
    /**
     * The order matters: the record is loaded before the controls are set from the fields, and the
     * two-second timer is scheduled last so that only later user changes reach the fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_app_name = "";
        s_package_name = "";
        s_custom_delays = "";
         setContentView(R.layout.activity_edit_user);
        setupActionBar();
        app_defines.get_pref_record(false, getApplicationContext());
        tvCustomDelay = (TextView)findViewById(R.id.txt_delays);
         try {
            Bundle extras = getIntent().getExtras();

             // With no extras the form stays in global mode; extras with an empty app_name also
             // give global mode, but the contact name from user_name is then parsed for display.
             if (extras != null) {
                 s_app_name = extras.getString("app_name","");
                 s_package_name = extras.getString("package_name","");
                 is_edit_prefs = false;
                 if(s_app_name.isEmpty() == false) {
                     s_package_name = extras.getString("package_name", "");
                 } else {
                     s_original_name = extras.getString("user_name", "");
                     // strip the "*...*" tag from the contact name
                     int i_index = s_original_name.indexOf('*');
                     if (i_index != -1) {
                         // For "Ann *x* Lee" the tag "*x*" is removed, leaving "Ann  Lee", and the
                         // double space is then collapsed to "Ann Lee"; a name with a single '*'
                         // leaves s_username at its empty default.
                         int i_index2 = s_original_name.indexOf('*', i_index + 1);
                         if (i_index2 != -1) {
                             String s_name = s_original_name.substring(i_index, i_index2 + 1);
                             s_username = s_original_name.replace(s_name, "");
                         }
                     } else {
                         s_username = s_original_name;
                     }
                     s_username = s_username.replaceAll("  "," ");
                  }
             }

        } catch(Exception e) {
             Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
         }
         // In app mode the lookup result sets b_edit_user, which shows the Delete item and makes
         // save_user rewrite the file instead of appending; the result of the global lookup is not
         // kept.
         if(s_app_name.isEmpty() == false) {
             setTitle(s_app_name);
             b_edit_user = get_user(0, s_app_name, s_package_name);
         } else {
             setTitle("Global Notification");
             get_user(1,"","");
         }
        final TextView repeatTxt = (TextView) findViewById(R.id.repeat_txt);
        repeatSeek = (SeekBar) findViewById(R.id.repeat_seek);
        repeatSeek.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                          // Progress 0 to 25, the max set below, indexes
                          // app_defines.s_repeat_times for the label.
                          repeatTxt.setText(app_defines.s_repeat_times[progress]);
                          // The label always follows the bar, but the field changes only after
                          // startup, so progress events fired while onCreate fills the form leave
                          // the loaded value alone.
                          if (b_startup == false) {
                              i_led_repeat = progress;
                          }
                    }
                });
        // setMax comes before setProgress so the stored position is applied within the final
        // range.
        repeatSeek.setMax(25);
        repeatSeek.setProgress(i_led_repeat);

        final TextView delayTxt = (TextView) findViewById(R.id.delay_txt);
        delaySeek = (SeekBar) findViewById(R.id.delay_seek);
        delaySeek.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // The label is derived from the position: position 0 shows 100ms and
                        // position 9 shows 1000ms.
                        delayTxt.setText((progress + 1) * 100 + "ms");
                        if (b_startup == false) {
                            i_led_delay = progress;
                        }
                    }
                });
        delaySeek.setProgress(i_led_delay);
        tvCustomDelay.setText(s_custom_delays);
        camera_spinner = (Spinner)findViewById(R.id.spinner_camera_type);
        camera_spinner.setSelection(i_camera_type);
          enableSwitch = (Switch)findViewById(R.id.cbox_enable_notification);
        enableSwitch.setChecked(b_enabled_notification);
        // Called with a null view only to match the controls panel to the loaded switch state.
        onEnabledClicked(null);
        // After two seconds Task clears b_startup on the timer thread.
        timer.schedule(new Task(), 2000);
    }

    private void setupActionBar() {

         // The Up arrow arrives in onOptionsItemSelected as android.R.id.home, which saves the
         // form in the same way as Back.
         final ActionBar actionBar = getSupportActionBar();
         if (actionBar != null) {
                  actionBar.setDisplayHomeAsUpEnabled(true);
         }        
    }
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         getMenuInflater().inflate(R.menu.deletemenu, menu);
         // Only an existing app record can be deleted; a new app and global mode both hide the
         // item, because b_edit_user is false there.
         if(b_edit_user == false) {
             MenuItem delete_menu = menu.findItem(R.id.action_delete);
             if (delete_menu != null) {
                 delete_menu.setVisible(false);
             }
         }
         return true;
     }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean b_ret = true;
        // Back is consumed either way; when save_form refuses (switch on with no pattern), the
        // activity stays open so the user can add a pattern.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
               boolean b_finish = save_form();
            if(b_finish == true) {
                finish();
            }
        } else {
            b_ret = super.onKeyDown(keyCode, event);
        }

        return b_ret;
    }

 @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b_ret = true;

        switch (item.getItemId())
        {
                    case android.R.id.home:
                        boolean b_finish = save_form();
                        if(b_finish == true) {
                            finish();
                        }
                            break;
                    // The target is copied into fields because the dialog's listener runs later,
                    // after this method has returned.
                    case R.id.action_delete:
                        String item_title = "Delete contact " + s_username + "?";
                        s_name = s_username;
                        i_type = 1;
                        if(s_app_name.isEmpty() == false) {
                            s_name = s_app_name;
                            i_type = 0;
                            item_title = "Remove LED for application " + s_app_name + "?";
                        }
                                new AlertDialog.Builder(this)
                                        .setTitle("Delete")
                                        .setMessage(item_title)
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss(); 
                                            }
                                        })
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                // An empty record with b_force set drops the
                                                // target's line without writing a replacement; the
                                                // "removed" extra tells the caller.
                                                save_user(i_type,s_name,"",true);

                                                Intent intent = new Intent();
                                                intent.putExtra("removed", true);
                                                setResult(RESULT_OK, intent);
                                                finish(); 

                                            }
                                        })
                                        .create().show();
        default:
                b_ret = super.onOptionsItemSelected(item);
                break;
        }
        return b_ret;
    }

    /**
     * Each delay button appends its fixed millisecond value to the pattern through do_save_delay.
     */
    public void button100Selected(View v) {
        do_save_delay(100);
    }
    public void button200Selected(View v) {
        do_save_delay(200);
    }
    public void button300Selected(View v) {
        do_save_delay(300);
    }
    public void button400Selected(View v) {

        do_save_delay(400);
    }
    public void button500Selected(View v) {
        do_save_delay(500);
    }
    public void button600Selected(View v) {
        do_save_delay(600);
    }
    public void button700Selected(View v) {
        do_save_delay(700);
    }
    public void button800Selected(View v) {
        do_save_delay(800);
    }
    public void button900Selected(View v) {
        do_save_delay(900);
    }
    public void button1000Selected(View v) {

        do_save_delay(1000);
    }
    public void button1100Selected(View v) {

        do_save_delay(1100);
    }
    public void button1200Selected(View v) {
        do_save_delay(1200);
    }
    public void button1300Selected(View v) {
        do_save_delay(1300);
    }
    public void button1400Selected(View v) {
        do_save_delay(1400);
    }
    public void button1500Selected(View v) {

        do_save_delay(1500);
    }
    /**
     * Joins the values with '-': starting from empty, 300 gives "300", and then 100 gives
     * "300-100".
     */
    private void do_save_delay(int i_delay) {
        if(s_custom_delays.isEmpty() == false) {
            s_custom_delays = s_custom_delays + "-" + i_delay;
        } else {
            s_custom_delays = s_custom_delays + i_delay;
        }
        tvCustomDelay.setText(s_custom_delays);
    }
    public void buttonDeleteSelected(View v) {
        if(s_custom_delays.isEmpty() == false) {
            // Removes the last value, so "100-1500" becomes "100". A pattern of four characters or
            // fewer holds only one value of at most 1500, so it is cleared and the label is set to
            // a space.
            if(s_custom_delays.length() <= 4) {
                s_custom_delays = "";
                tvCustomDelay.setText(" ");
            } else {
                s_custom_delays = s_custom_delays.substring(0,s_custom_delays.lastIndexOf('-'));
                tvCustomDelay.setText(s_custom_delays);
            }
        }
    }
    /**
     * Returns false, and saves nothing, only when the switch is on and no pattern is set.
     * Otherwise it writes the record, sets the activity result and returns true so the caller
     * finishes.
     */
    private boolean save_form() {

        boolean b_ret =  false;
        b_enabled_notification = enableSwitch.isChecked();
        if((s_custom_delays.isEmpty() == true) && (b_enabled_notification == true)) {
            Toast.makeText(getApplicationContext(), "You need to set a  Flash Pattern.", Toast.LENGTH_SHORT).show();
        } else {

            try {
                // Stores app_defines.sha1_hex of the first signing certificate in
                // app_defines.s_default_mp3, which save_user compares before writing; any failure
                // is ignored and keeps the previous value.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                        PackageManager.GET_SIGNATURES);
                app_defines.s_default_mp3 = app_defines.sha1_hex(packageInfo.signatures[0].toCharsString());
            } catch(Exception e) {
            }
            i_camera_type = camera_spinner.getSelectedItemPosition();
            String s_new_data;

            if(s_app_name.isEmpty() == false) {

                // The field order must match the indexes get_user reads: 0 app name, 1 package, 2
                // ringtone, 3 ringtone type, 4 volume, 5 ringtone repeat, 6 vibrate, 7 vip, 8
                // colour, 9 delay position, 10 pattern, 11 repeat position, 12 adjust volume, 13
                // package, 14 camera, 15 enabled.
                s_new_data = s_app_name + "::" + s_package_name + "::" + s_ringtone + "::" + i_ringtone_type + "::" + i_volume + "::"
                        + i_ringtone_repeat + "::" + b_vibrate + "::" + b_vip + "::" + i_led_color + "::" + i_led_delay + "::" +
                        s_custom_delays + "::" + i_led_repeat + "::" + b_adjust_volume + "::" + s_package_name + "::" + i_camera_type +"::"
                        + b_enabled_notification;
                save_user(0, s_app_name, s_new_data,false);
            } else {

                // The global record uses "prefs" as its name and keeps the original contact name
                // at position 1.
                s_new_data = "prefs" + "::" + s_original_name + "::" + s_ringtone + "::" + i_ringtone_type + "::" + i_volume + "::"
                        + i_ringtone_repeat + "::" + b_vibrate + "::" + b_vip + "::" + i_led_color + "::" + i_led_delay + "::" +
                        s_custom_delays + "::" + i_led_repeat + "::" + b_adjust_volume + "::" + s_package_name + "::" + i_camera_type +"::"
                        + b_enabled_notification;
                // save_user deletes prefs.txt before writing, so the rewrite path is skipped and
                // this record is appended to a new file.
                save_user(1, "prefs", s_new_data,true);
            }

            Intent intent = new Intent();
            // The extra tells the caller whether the source was switched off or saved as active.
            if(b_enabled_notification == false) {
                intent.putExtra("disabled", true);
            } else {
                intent.putExtra("new", true);
            }
            setResult(RESULT_OK,intent);
            if(isPlaying == true) {
                CameraService.startToStopRecording(getApplicationContext(),null);
            }
            b_ret = true;
        }
        return b_ret;
    }
    /**
     * Writes apps.txt for type 0 and prefs.txt for type 1; synchronized serialises calls on this
     * activity instance.
     */
    private synchronized void save_user(int i_type,String name,String new_data,boolean b_force ) {

        String fileName = app_defines.s_app_folder_path + "/apps.txt";

        String tmpFileName = app_defines.s_app_folder_path + "/apps.tmp";
        File file;

        // Nothing is written unless app_defines.get_default_ringtone starts with the value held in
        // app_defines.s_default_mp3.
        if(app_defines.get_default_ringtone(getApplicationContext()).startsWith(app_defines.s_default_mp3) == false) {

            return;
        }
        if(i_type == 1) {
            fileName = app_defines.s_app_folder_path + "/prefs.txt";
        }
        file= new File(fileName);
        // prefs.txt holds one record, so it is removed here, and the append branch below recreates
        // the file with only new_data.
        if((i_type == 1) && file.exists()) {
            file.delete();
        }
        // Rewrite path: copies apps.txt to apps.tmp without the named record, optionally adds the
        // new record, then swaps the files. Reading stops at the first empty line, so any lines
        // after it are not copied.
        if((b_edit_user == true) && (file.exists())) {
            File tmpfile = new File(tmpFileName);

            try {
                InputStream instream = new FileInputStream(file);
                BufferedReader in = new BufferedReader(new InputStreamReader(instream));
                PrintWriter out = new PrintWriter(tmpfile);
                String data = in.readLine();
                while((data != null) && ((data.isEmpty() == false) ) ) {

                    String[] items = data.split("::");
                    // copy every record except the one being replaced or removed
                    if((items.length > 7) && !items[0].equals(name)) {
                        out.println(data);
                    }
                    data = in.readLine();
                }
                // With b_force set, the named record is dropped and nothing replaces it.
                if(b_force == false) {
                    out.println(new_data);
                }
                in.close();
                out.flush();
                out.close();
                // The original file is deleted before the rename so the temp file can take its
                // name.
                file.delete();

                tmpfile.renameTo(file);
            } catch (Exception e) {

                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {

                // Append mode adds the record as a new CRLF-terminated line and creates the file
                // if it is absent.
                Writer output = new BufferedWriter(new FileWriter(fileName,true));

                output.append(new_data + "\r\n");
                output.close();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Loads the record for name from apps.txt (type 0), or the first usable record of prefs.txt
     * (type 1), into the fields, and returns true once a record matched. Lines with eight or fewer
     * fields are skipped, and reading stops at the first empty line. Any read or parse error is
     * swallowed, leaving the defaults or whatever was already set.
     */
    private boolean get_user(int i_type,String name,String app_name ){

          boolean b_ret = false;
        String s_file_name = app_defines.s_app_folder_path + "/prefs.txt";

        if(i_type == 0) {
            s_file_name = app_defines.s_app_folder_path + "/apps.txt";
        }
            File file= new File(s_file_name);
        try (InputStream instream = new FileInputStream(file)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            String data = in.readLine();
            while((data != null) && ((data.isEmpty() == false) ) ) {
                String[] items = data.split("::");
                if(items.length > 7) {
                    if((i_type == 1) || (items[0].equals(name))) {
                        b_ret = true;
                        if(i_type == 0) {
                            s_app_name = items[0];
                            s_package_name = items[1];
                        } else {
                            s_original_name = items[1];
                        }
                        s_ringtone = items[2];
                        i_ringtone_type = Integer.parseInt(items[3]);
                        i_volume = Integer.parseInt(items[4]);
                        i_ringtone_repeat = Integer.parseInt(items[5]);
                        b_vibrate = Boolean.parseBoolean(items[6]);
                        b_vip = Boolean.parseBoolean(items[7]);
                        i_led_color = Integer.parseInt(items[8]);
                        i_led_delay = Integer.parseInt(items[9]);
                        s_custom_delays = items[10];
                        i_led_repeat = Integer.parseInt(items[11]);
                        b_adjust_volume = Boolean.parseBoolean(items[12]);
                        // Position 13 sets the package name again, so in global mode the package
                        // saved by save_form is restored.
                        s_package_name = items[13];
                        i_camera_type = Integer.parseInt(items[14]);
                        b_enabled_notification = Boolean.parseBoolean(items[15]);
                        // A stored pattern of exactly "250" is treated as no pattern, so the user
                        // must build a new one before saving the record with the switch on.
                        if(s_custom_delays.equals("250") == true) {
                            s_custom_delays = "";
                        }
                        if(b_ret == true) {
                            break;
                        }
                    }
                }
                data = in.readLine();
            }
            in.close();

        } catch (Exception e) {
        }
        return b_ret;
    }

    public void testSelected(View v) {

        // Stops a running test; the receiver resets the button when CameraService reports back.
        if(isPlaying == true) {
            ResultReceiver rr = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    Button but = (Button) findViewById(R.id.but_test);
                    if (but != null) {
                        isPlaying = false;
                        but.setText("Test");
                    }
                }
            };
            CameraService.startToStopRecording(getApplicationContext(),rr);
        } else {
            // The test uses the form's current values, including the spinner position, not the
            // saved record.
            UserLED mUserLED = new UserLED();

            // The seek position indexes the repeat counts, so "No Repeat" plays the pattern once.
            mUserLED.led_max_repeat = NotificationService.i_repeat_times[i_led_repeat] + 1;
            mUserLED.led_delay_pattern = s_custom_delays;
            mUserLED.camera_type = camera_spinner.getSelectedItemPosition();
            mUserLED.led_delay = i_led_delay;

            // isPlaying changes only when the button exists; the receiver sets it back and
            // restores the label when the service signals the end.
            Button but = (Button) findViewById(R.id.but_test);
            if (but != null) {
                isPlaying = true;
                but.setText("Stop");
                ResultReceiver rr = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        Button but = (Button) findViewById(R.id.but_test);
                        if (but != null) {
                            isPlaying = false;
                            but.setText("Test");
                        }
                    }
                };
                CameraService.startToStartRecording(getApplicationContext(),rr,mUserLED);
            }
        }
    }
    /**
     * Hides the controls panel while the switch is off; onCreate also calls it with a null view.
     */
    public void onEnabledClicked(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_controls);
        if(enableSwitch.isChecked() == true) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }
    /**
     * Runs once on the Timer's background thread; cancel ends that thread, so this Timer cannot
     * schedule further tasks.
     */
    class Task extends TimerTask {
                @Override
                public void run() {
                    b_startup = false;
                    timer.cancel(); //Terminate the timer thread
                }
     }
}
