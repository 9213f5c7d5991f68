/*
 * Gates AppsActivity's CheckAppPermission behind the camera and phone-state runtime permissions.
 * CheckAppPermissionWithCheck runs it at once when every permission is held, and otherwise shows
 * the activity's rationale or asks the system. The activity must forward its permission result to
 * onRequestPermissionsResult, which then runs the action or reports denial.
 */
package com.renrero.frontled;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Helper class to execute actions at runtime permissions easier.
 */
final class AppsActivityPermissionsDispatcher {
    private static final int REQUEST_CHECKAPPPERMISSION = 0;
    /**
     * Both permissions go in one request, so a single denial fails the whole action.
     */
    private static final String[] PERMISSION_CHECKAPPPERMISSION = new String[]{"android.permission.CAMERA", "android.permission.READ_PHONE_STATE"};

    private AppsActivityPermissionsDispatcher() {
    }

    static void CheckAppPermissionWithCheck(AppsActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKAPPPERMISSION)) {
            target.CheckAppPermission();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKAPPPERMISSION)) {
            target.showRationaleForPhone(new CheckAppPermissionPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CHECKAPPPERMISSION, REQUEST_CHECKAPPPERMISSION);
        }
    }

    static void onRequestPermissionsResult(AppsActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHECKAPPPERMISSION:
                // For apps targeting below API 23, the held permissions are re-checked directly
                // instead of trusting grantResults.
                if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKAPPPERMISSION)) {
                    target.showDeniedForPhone();
                    return;
                }
                // Runs the action only when every entry in grantResults is granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.CheckAppPermission();
                } else {
                    target.showDeniedForPhone();
                }
                break;
            // Other request codes are ignored, so the activity can forward every result here.
            default:
                break;
        }
    }

    private static final class CheckAppPermissionPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending rationale doesn't keep the activity alive; proceed and cancel
         * do nothing once it has been collected.
         */
        private final WeakReference<AppsActivity> weakTarget;

        private CheckAppPermissionPermissionRequest(AppsActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            AppsActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_CHECKAPPPERMISSION, REQUEST_CHECKAPPPERMISSION);
        }

        @Override
        public void cancel() {
            AppsActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForPhone();
        }
    }
}
