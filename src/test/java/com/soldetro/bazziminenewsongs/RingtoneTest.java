/*
 * Tests setting a track as ringtone, notification or alarm sound through the running app's context
 * menu, where groups 1, 2 and 3 pick the type and the item id picks the row. Each test starts with
 * the app launched, write-settings allowed and storage granted, then removes one of these to reach
 * the dialog, the permission request or the refusal toast. Outcomes are read from the copy in the
 * type's public folder, from the default sound RingtoneManager reports, and from counted
 * broadcasts whose actions start with SetRingtoneService.
 */
package com.soldetro.bazziminenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RingtoneTest extends RunningApp {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    @Before
    public void launchApp() throws Exception {
        launch();
        allowWritingSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this uid and package; Settings.System.canWrite and the
     * app's checks follow it, as the first test asserts.
     */
    private void allowWritingSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Gives the path a copied track is expected at: its own file name inside the public external
     * folder of the type.
     */
    private static File copy(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    // the file that the default sound of the type names
    private File defaultSound(int type) {
        // A null uri means no default has been set for the type, which the refused cases expect;
        // otherwise column 0 of the first row is read as a file path.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        if (null == uri) {
            return null;
        }
        try (Cursor cursor = host.app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }

    /**
     * Casts to the support AlertDialog, so this works only when the newest dialog is one of those;
     * it settles afterwards so the click's work has run before any assert.
     */
    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.settle();
    }

    /**
     * Counts every broadcast so far whose action is the SetRingtoneService prefix plus name, for
     * example RINGTONE_SET or ERROR; each completed set adds one.
     */
    private long broadcasts(String name) {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(intent -> ("com.soldetro.bazziminenewsongs.SetRingtoneService." + name).equals(intent.getAction())).count();
    }

    @Test
    public void groupsOneTwoThreeSetTheRingtoneNotificationAndAlarm() {
        assertTrue(Settings.System.canWrite(activity));
        contextItem(1, 0);
        contextItem(2, 1);
        contextItem(3, 0);
        assertEquals(copy(Environment.DIRECTORY_RINGTONES, "track1.wav"), defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertEquals(copy(Environment.DIRECTORY_NOTIFICATIONS, "track2.wav"), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(copy(Environment.DIRECTORY_ALARMS, "track1.wav"), defaultSound(RingtoneManager.TYPE_ALARM));
        assertEquals(8044, copy(Environment.DIRECTORY_ALARMS, "track1.wav").length());
        assertEquals(3, broadcasts("RINGTONE_SET"));
    }

    @Test
    public void withoutWritingSettingsTheUserIsAskedToAllowIt() {
        allowWritingSettings(false);
        contextItem(2, 1);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Peek leaves the intent queued, so the following get still returns the same entry to read
        // its request code.
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(50, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.soldetro.bazziminenewsongs", settings.getDataString());
        allowWritingSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(copy(Environment.DIRECTORY_NOTIFICATIONS, "track2.wav").exists());

        allowWritingSettings(false);
        contextItem(3, 0);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        allowWritingSettings(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertFalse(copy(Environment.DIRECTORY_ALARMS, "track1.wav").exists());
    }

    @Test
    public void withoutStorageThePermissionIsRequestedFirst() {
        shadowOf(host.app).denyPermissions(STORAGE);
        contextItem(2, 1);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertTrue(copy(Environment.DIRECTORY_NOTIFICATIONS, "track2.wav").exists());

        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        contextItem(3, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertFalse(copy(Environment.DIRECTORY_ALARMS, "track1.wav").exists());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void streamsRingtonesWithoutTelephonyAndMissingStorageAreRefused() {
        contextItem(2, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextItem(1, 0);
        assertEquals("A ringtone cannot be set on a device without telephony", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertEquals(0, broadcasts("RINGTONE_SET") + broadcasts("ERROR"));
    }

    @Test
    public void aTrackThatCannotBeCopiedEndsInError() {
        shown().getItem(0).uri = "missing.wav";
        contextItem(2, 0);
        assertEquals(1, broadcasts("ERROR"));
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }
}
