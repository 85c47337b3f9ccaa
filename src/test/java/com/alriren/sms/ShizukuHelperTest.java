/*
 * Checks that, with no Shizuku service running under Robolectric, the status checks and the
 * audio-capture grant all return false, the request reports the not-running reason, and the
 * diagnostics show fallback mode.
 */
package com.alriren.sms;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** No Shizuku service runs on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ShizukuHelperTest {

    @Test
    public void reportsShizukuUnavailable() {
        assertFalse(ShizukuHelper.isShizukuServiceRunning());
        assertFalse(ShizukuHelper.isShizukuReady());
        assertFalse(ShizukuHelper.tryGrantAudioCapturePermission("com.alriren.sms"));

        // A one-slot array lets the anonymous callback record which method ran; since the check
        // follows without idling any looper, the callback must be called before requestShizuku
        // returns.
        String[] outcome = new String[1];
        ShizukuHelper.requestShizuku(new ShizukuHelper.PermissionCallback() {
            @Override public void onGranted() { outcome[0] = "granted"; }
            @Override public void onDenied() { outcome[0] = "denied"; }
            @Override public void onUnavailable(String reason) { outcome[0] = reason; }
        });
        assertEquals("Shizuku not running. Open Shizuku app and start it via Wireless Debugging.", outcome[0]);

        String diagnostics = ShizukuHelper.getDiagnostics("com.alriren.sms");
        assertTrue(diagnostics.contains("Shizuku running: false"));
        assertTrue(diagnostics.contains("Audio Unlock Status: Inactive (Fallback Mode)"));
    }
}
