/*
 * Sets a track as the notification or alarm sound from each screen's row context menu. It checks
 * the result in the settings, the media store and the started service, under different mixes of
 * the write-settings and storage permissions. Each parameter row pairs a screen with the asset
 * file used for row 0, and the copy's length is checked against that file. External storage is
 * marked mounted in the constructor, before any test starts a screen.
 */
package com.obtano.jassbajwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/** Setting a track as a ringtone, notification or alarm sound, from each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest
{
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
            { Audio307717.class, "songs_dawn.ogg" },
            { Audio307737.class, "hits_first.ogg" },
            { Audio307756.class, "live_opening.ogg" } });
    }

    private final Class<? extends Activity> type;
    private final String clip;
    private final Host host = new Host();

    public RingtoneTest(final Class<? extends Activity> type, final String clip)
    {
        this.type = type;
        this.clip = clip;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Tests grant only the permissions they pass here, so a permission left out is the case under
     * test.
     */
    private void allow(final String... permissions)
    {
        shadowOf(host.app).grantPermissions(permissions);
    }

    /**
     * Starts the screen, opens the given row's context menu, picks the item whose id is the given
     * string resource and runs pending work before the checks.
     */
    private Activity choose(final int row, final int entry)
    {
        final Activity screen = host.start(type).get();
        screen.onContextItemSelected(Host.contextMenu(screen, row).findItem(entry));
        host.run();
        return screen;
    }

    /**
     * True when any broadcast so far in the test has this action.
     */
    private boolean broadcast(final String action)
    {
        for( Intent intent : shadowOf(host.app).getBroadcastIntents() ) {
            if( action.equals(intent.getAction()) ) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aClipBecomesTheNotificationSound() throws Exception
    {
        allow(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_notification_sound);
        // The default notification URI points at a media store row marked as a notification. Its
        // file sits in a folder named after the notifications directory and has the asset's
        // length, so the whole clip was copied.
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        final Cursor entry = host.app.getContentResolver().query(sound, null, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals(1, entry.getInt(entry.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)));
        final File copy = new File(entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.DATA)));
        entry.close();
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
        assertEquals(host.app.getAssets().openFd(clip).getLength(), copy.length());
        assertTrue(broadcast("com.obtano.jassbajwa.SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void aLiveStreamIsRefused()
    {
        allow(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Activity screen = choose(3, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
            screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // Row 3 is a live stream on each screen here. It is refused with a toast naming the sound
        // type, and no notification sound is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutWriteSettingsAccessTheScreenAsksForIt()
    {
        allow(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write-settings access is denied through app ops rather than the permission list, while
        // storage is granted.
        shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            AppOpsManager.MODE_ERRORED);
        final Activity screen = choose(0, R.string.audio_context_menu_alarm_sound);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.write_settings_permission_request),
            ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        // The screen asks with a dialog and starts no ringtone service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void storagePermissionGrantedLaterResumesWithTheSavedTypeAndTrack()
    {
        // Only write settings is granted at first, so picking the item on row 1 starts nothing.
        allow(Manifest.permission.WRITE_SETTINGS);
        final Activity screen = choose(1, R.string.audio_context_menu_notification_sound);
        assertNull(shadowOf(host.app).peekNextStartedService());
        allow(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grants storage and then delivers the result under request code 2 by hand. The service
        // started then carries the notification type and the row 1 track chosen before the
        // request.
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            new int[] { PackageManager.PERMISSION_GRANTED });
        final Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
            started.getIntExtra("com.obtano.jassbajwa.SetRingtoneService.RINGTONE_TYPE", 0));
        final AudioItem item = started.getParcelableExtra("com.obtano.jassbajwa.SetRingtoneService.AUDIO_ITEM");
        assertEquals(screen.getResources().getStringArray(PlaybackTest.titlesOf(type))[1], item.title);
    }
}
