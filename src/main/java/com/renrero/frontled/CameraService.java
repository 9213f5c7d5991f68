package com.renrero.frontled;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

/**
 * Flashes the LED of the camera whose facing is UserLED.camera_type. Each step of
 * led_delay_pattern ("100-200-1500") keeps the LED on for that many ms, then off for
 * (led_delay + 1) * 100 ms, and the whole pattern runs led_max_repeat times. When the pattern
 * ends, is stopped or is replaced by a new start, the LED is switched off, the camera released
 * and the start's receiver, when not null, gets a result.
 */
public class CameraService extends Service {
    static final String ACTION_START = "com.renrero.frontled.START";
    static final String ACTION_STOP = "com.renrero.frontled.STOP";
    static final String EXTRA_RECEIVER = "receiver";
    // The pattern of the latest start request; UserLED is not parcelable.
    static UserLED s_user_led;

    Handler handler = new Handler();
    Camera mCamera;
    ResultReceiver mReceiver;
    String[] steps;
    int i_step = 0;
    int i_run = 0;
    int i_max_repeat = 0;
    int i_off_ms = 0;

    public static void startToStartRecording(Context context, ResultReceiver receiver, UserLED userLED) {
        s_user_led = userLED;
        context.startService(new Intent(context, CameraService.class).setAction(ACTION_START).putExtra(EXTRA_RECEIVER, receiver));
    }

    public static void startToStopRecording(Context context, ResultReceiver receiver) {
        context.startService(new Intent(context, CameraService.class).setAction(ACTION_STOP).putExtra(EXTRA_RECEIVER, receiver));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        end_flash();
        if (ACTION_START.equals(intent.getAction())) {
            mReceiver = receiver;
            start_flash(s_user_led);
        } else {
            if (receiver != null) {
                receiver.send(0, null);
            }
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void start_flash(UserLED userLED) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // An empty pattern opens no camera, so it flashes nothing and reports done at once.
        for (int i = 0; i < Camera.getNumberOfCameras() && mCamera == null && !userLED.led_delay_pattern.isEmpty(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == userLED.camera_type) {
                try {
                    mCamera = Camera.open(i);
                } catch (RuntimeException e) {
                    // In use by another app: nothing flashes.
                }
            }
        }
        if (mCamera == null) {
            end_flash();
            stopSelf();
            return;
        }
        steps = userLED.led_delay_pattern.split("-");
        i_step = 0;
        i_run = 0;
        i_max_repeat = userLED.led_max_repeat;
        i_off_ms = (userLED.led_delay + 1) * 100;
        mCamera.startPreview();
        handler.post(led_on);
    }

    private final Runnable led_on = new Runnable() {
        @Override
        public void run() {
            if (i_step == steps.length) {
                i_step = 0;
                i_run++;
            }
            if (i_run >= i_max_repeat) {
                end_flash();
                stopSelf();
                return;
            }
            set_flash_mode(Camera.Parameters.FLASH_MODE_TORCH);
            handler.postDelayed(led_off, Integer.parseInt(steps[i_step++]));
        }
    };

    private final Runnable led_off = new Runnable() {
        @Override
        public void run() {
            set_flash_mode(Camera.Parameters.FLASH_MODE_OFF);
            handler.postDelayed(led_on, i_off_ms);
        }
    };

    private void set_flash_mode(String mode) {
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(mode);
        mCamera.setParameters(params);
    }

    private void end_flash() {
        handler.removeCallbacksAndMessages(null);
        if (mCamera != null) {
            set_flash_mode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.release();
            mCamera = null;
        }
        if (mReceiver != null) {
            mReceiver.send(0, null);
            mReceiver = null;
        }
    }
}
