/*
 * Robolectric tests of how UpdateReceiver handles PackageInstaller status broadcasts. status()
 * sends an explicit broadcast with the status and an optional wrapped intent, then drains the main
 * looper so onReceive has run before anything is asserted. A pending user action must start the
 * wrapped confirmation intent, and each failure status must show its own toast text.
 */
package com.selrirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 10's end: the installer's status as AppUpdater's callback receives it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void status(int status, Intent extra) {
        app.sendBroadcast(new Intent(app, UpdateReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pendingUserActionStartsTheSystemDialog() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The receiver starts the activity from a non-activity context, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK, so the flag has to be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void failuresShowTheirToasts() {
        // Each status replaces the latest toast, so checking right after each call ties each
        // status to its own string.
        status(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, null);
        assertEquals(app.getString(R.string.update_incompatible), ShadowToast.getTextOfLatestToast());
        status(PackageInstaller.STATUS_FAILURE_STORAGE, null);
        assertEquals(app.getString(R.string.update_storage), ShadowToast.getTextOfLatestToast());
        // The plain STATUS_FAILURE code must give the general failure text rather than either of
        // the specific ones.
        status(PackageInstaller.STATUS_FAILURE, null);
        assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }
}
