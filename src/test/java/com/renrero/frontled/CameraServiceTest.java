package com.renrero.frontled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

/** The editor's Test button, with Robolectric's camera standing in for the device. */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {
    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.use_files_folder();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    static void add_front_camera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Presses the button and runs the service request it sends, as the system would. */
    static CameraService press(EditUserActivity activity, String label, CameraService service) {
        EditUserActivityTest.click(activity, label);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(CameraService.class, request).create().get();
        }
        service.onStartCommand(request, 0, 1);
        return service;
    }

    static void idle_for(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String label(EditUserActivity activity) {
        return ((Button) activity.findViewById(R.id.but_test)).getText().toString();
    }

    @Test
    public void testButtonFlashesPatternWithItsTimesAndRepeatsThenLabelReturns() throws Exception {
        // Repeat position 11 reads "15 Times": one run and 15 repeats. Delay position 0 is 100 ms off.
        Fixtures.write("apps.txt", Fixtures.record("Mail", "com.example.mail", "100-200", 0, 11, 0, true));
        EditUserActivity activity = EditUserActivityTest.open_app("Mail", "com.example.mail");
        Camera camera = press(activity, "Test", null).mCamera;
        assertEquals("Stop", label(activity));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        StringBuilder seen = new StringBuilder();
        idle_for(50);
        for (int t = 50; t < 8000; t += 100) {
            seen.append(Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()) ? "T" : "o");
            idle_for(100);
        }
        assertEquals(new String(new char[16]).replace("\0", "ToTTo"), seen.toString());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("Test", label(activity));
    }

    @Test
    public void stopEndsTheFrontCameraFlashAtOnce() throws Exception {
        add_front_camera();
        Fixtures.write("apps.txt", Fixtures.record("Mail", "com.example.mail", "1500", 0, 25, 1, true));
        EditUserActivity activity = EditUserActivityTest.open_app("Mail", "com.example.mail");
        CameraService service = press(activity, "Test", null);
        Camera camera = service.mCamera;
        idle_for(10);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        press(activity, "Stop", service);
        idle_for(0);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(service.mCamera);
        assertEquals("Test", label(activity));
    }

    @Test
    public void emptyPatternOrMissingCameraFlashesNothingAndReportsDone() throws Exception {
        Fixtures.write("apps.txt", Fixtures.record("Mail", "com.example.mail", "", 0, 0, 0, false),
                Fixtures.record("Chat", "com.example.chat", "100", 0, 0, 1, true));
        EditUserActivity mail = EditUserActivityTest.open_app("Mail", "com.example.mail");
        assertNull(press(mail, "Test", null).mCamera);
        idle_for(0);
        assertEquals("Test", label(mail));

        // Chat asks for the front camera, and this device has only a back one.
        EditUserActivity chat = EditUserActivityTest.open_app("Chat", "com.example.chat");
        assertNull(press(chat, "Test", null).mCamera);
        idle_for(0);
        assertEquals("Test", label(chat));
    }

    @Test
    public void setLedCountSetsTheRepeatCountToTheGivenValue() {
        UserLED user_led = new UserLED();
        user_led.led_repeat = 2;
        user_led.set_led_count(5);
        assertEquals(5, user_led.led_repeat);
    }
}
