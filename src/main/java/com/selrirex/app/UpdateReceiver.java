package com.selrirex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Antwort der PackageInstaller-Session, die {@link AppUpdater} committet hat: Android fragt den
 * Benutzer mit seinem eigenen Dialog, ein Fehlschlag wird kurz gemeldet.
 */
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // The system's confirmation dialog; from a receiver it needs a task of its own.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case PackageInstaller.STATUS_SUCCESS:
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // Installed, or the user said no: nothing to report.
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                toast(context, R.string.update_incompatible);
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                toast(context, R.string.update_storage);
                break;
            default:
                toast(context, R.string.update_failed);
                break;
        }
    }

    private static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
