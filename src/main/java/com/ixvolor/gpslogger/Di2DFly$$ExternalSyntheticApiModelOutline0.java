/*
 * Static forwarders that each make one Android framework call on the object passed in and return
 * its result unchanged, or nothing for void calls. They cover permission checks, receiver
 * registration with flags, foreground-service start with a service type, drawable and
 * system-service lookup, showing over the lock screen and reading errno details, for the app's
 * activities, its logger and its I/O services. No state is kept and no method depends on another,
 * so they can be called in any order.
 */
package com.ixvolor.gpslogger;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.system.ErrnoException;

import com.ixvolor.gpslogger.io.BackupRestoreService;
import com.ixvolor.gpslogger.io.CopyService;

public final /* synthetic */ class Di2DFly$$ExternalSyntheticApiModelOutline0 {
    /**
     * Reads the public errno field, the numeric error code the failed system call reported.
     */
    public static /* synthetic */ int getErrno(ErrnoException errnoException) {
        return errnoException.errno;
    }

    /**
     * Yields PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the named permission,
     * exactly as Context.checkSelfPermission does.
     */
    public static /* synthetic */ int checkActivityPermission(GPSLoggerActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static /* synthetic */ int checkSettingsPermission(SettingsActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    /**
     * A service started this way must promote itself with startForeground soon after starting; the
     * service-typed startForeground forwarders below offer that call.
     */
    public static /* synthetic */ ComponentName startActivityForegroundService(GPSLoggerActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    /**
     * Uses the registerReceiver overload whose int flags argument sets, for example, whether other
     * apps may send to the receiver; the result is the current sticky broadcast matching the
     * filter, or null.
     */
    public static /* synthetic */ Intent registerLoggerReceiver(DataLogger logger, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return logger.registerReceiver(receiver, filter, flags);
    }

    public static /* synthetic */ Intent registerActivityReceiver(GPSLoggerActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static /* synthetic */ Intent registerPathManagerReceiver(PathManagerActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static /* synthetic */ Intent registerSettingsReceiver(SettingsActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static /* synthetic */ Drawable getActivityDrawable(GPSLoggerActivity activity, int drawableId) {
        return activity.getDrawable(drawableId);
    }

    /**
     * Looks the service up by its class, so the caller casts the returned Object to the matching
     * manager type.
     */
    public static /* synthetic */ Object getLoggerSystemService(DataLogger logger, Class serviceClass) {
        return logger.getSystemService(serviceClass);
    }

    public static /* synthetic */ String getErrorMessage(ErrnoException errnoException) {
        return errnoException.getMessage();
    }

    /**
     * The serviceType argument names the foreground service type, which must be among the types
     * the service declares in its manifest entry.
     */
    public static /* synthetic */ void startLoggerForeground(DataLogger logger, int id, Notification notification, int serviceType) {
        logger.startForeground(id, notification, serviceType);
    }

    /**
     * Passing true lets the activity appear on top of the lock screen.
     */
    public static /* synthetic */ void setShowWhenLocked(GPSLoggerActivity activity, boolean showWhenLocked) {
        activity.setShowWhenLocked(showWhenLocked);
    }

    public static /* synthetic */ void startBackupForeground(BackupRestoreService service, int id, Notification notification, int serviceType) {
        service.startForeground(id, notification, serviceType);
    }

    public static /* synthetic */ void startCopyForeground(CopyService service, int id, Notification notification, int serviceType) {
        service.startForeground(id, notification, serviceType);
    }

    /**
     * True when the user has already refused this permission and an explanation is expected before
     * asking again.
     */
    public static /* synthetic */ boolean shouldShowPermissionRationale(GPSLoggerActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
