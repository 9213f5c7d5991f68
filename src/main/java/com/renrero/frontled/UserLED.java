/*
 * Carries one alert's LED, ringtone, vibration and camera settings to CameraService;
 * NotificationService fills only the repeat limit, delay pattern, delay and camera type.
 */
package com.renrero.frontled;

public class UserLED {
    String led_delay_pattern;
    int led_delay = 0;
    int led_color = 0;
    int led_repeat = 0;
    int led_max_repeat = 0;
    int ringtone_count =0;
    int ringtone_max_count = 0;
    int priority = 0;
    int ringtone_type = 0;
    int volume = 0;
    String ringtone_uri;
    boolean vibrate = false;
    boolean vip = false;
    int camera_type = 0;

    public void set_led_count (int value)
    {
        led_repeat = value;
    }
}
