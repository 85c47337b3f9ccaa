package com.alriren.sms;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import rikka.shizuku.Shizuku;

/**
 * ShizukuHelper — Manages Shizuku availability checks and the Shizuku permission request.
 */
public class ShizukuHelper {

    private static final String TAG = "ShizukuHelper";

    // ── Callback interface ────────────────────────────────────────────────────

    public interface PermissionCallback {
        void onGranted();
        void onDenied();
        void onUnavailable(String reason);
    }

    /**
     * Only the most recent caller's callback is kept. A newer requestShizuku call replaces it, and
     * late results go to whichever is current.
     */
    private static PermissionCallback activeCallback;

    // ── Status checks ─────────────────────────────────────────────────────────

    /** True if Shizuku service is installed, running, and we have its permission. */
    public static boolean isShizukuReady() {
        // Pre-v11 Shizuku and any exception from the library count as not ready.
        try {
            if (Shizuku.isPreV11()) return false;
            return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    /** True if the Shizuku service process is running at all. */
    public static boolean isShizukuServiceRunning() {
        try {
            if (Shizuku.isPreV11()) return false;
            return Shizuku.pingBinder();
        } catch (Exception e) {
            return false;
        }
    }

    // ── Permission flow ───────────────────────────────────────────────────────

    private static final int REQUEST_CODE = 1001;

    private static final Shizuku.OnRequestPermissionResultListener permissionListener =
            (requestCode, grantResult) -> {
                // Results with another request code are ignored, as is any result arriving while
                // no callback is set.
                if (requestCode == REQUEST_CODE && activeCallback != null) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, " Shizuku permission GRANTED");
                        activeCallback.onGranted();
                    } else {
                        Log.d(TAG, " Shizuku permission DENIED");
                        activeCallback.onDenied();
                    }
                }
            };

    /** Request Shizuku permission. Registers listener and calls requestPermission. */
    public static void requestShizuku(PermissionCallback cb) {
        activeCallback = cb;
        try {
            // The listener is registered before any check so it is already listening when
            // requestPermission below returns a result. It is removed first, so however often this
            // is called it is registered once, even when the flow ends early.
            Shizuku.removeRequestPermissionResultListener(permissionListener);
            Shizuku.addRequestPermissionResultListener(permissionListener);
            
            if (Shizuku.isPreV11()) {
                cb.onUnavailable("Shizuku is outdated. Update it from Play Store/F-Droid.");
                return;
            }

            // If permission is already granted, the callback fires at once and no prompt is shown.
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                cb.onGranted();
                return;
            }

            // A true rationale flag makes this report denial without prompting again.
            if (Shizuku.shouldShowRequestPermissionRationale()) {
                // User already denied the permission
                cb.onDenied();
                return;
            }

            Shizuku.requestPermission(REQUEST_CODE);
        } catch (Exception e) {
            // Any exception in the steps above, including from the version or permission checks,
            // is reported as unavailable rather than denied.
            cb.onUnavailable("Shizuku not running. Open Shizuku app and start it via Wireless Debugging.");
        }
    }

    // ── Audio capture permission grant ───────────────────────────────────────

    /**
     * Grants nothing itself; only reports whether Shizuku is ready.
     *
     * @param packageName unused
     * @return true if Shizuku is ready
     */
    public static boolean tryGrantAudioCapturePermission(String packageName) {
        Log.d(TAG, "Shizuku active. Relying on HAL policy relaxation.");
        return isShizukuReady();
    }

    public static String getDiagnostics(String packageName) {
        StringBuilder sb = new StringBuilder();
        sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Shizuku running: ").append(isShizukuServiceRunning()).append("\n");
        sb.append("Shizuku ready: ").append(isShizukuReady()).append("\n");
        // The audio status line reflects only isShizukuReady.
        sb.append("Audio Unlock Status: ").append(isShizukuReady() ? "ACTIVE  (Pro Mode Enabled)" : "Inactive (Fallback Mode)");
        return sb.toString();
    }
}
