/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type from the extras, and setSound copies the audio into the public
 * folder for that type. setSound then registers the file with the media store and makes the
 * resulting uri the system default. One broadcast reports the outcome either way.
 */
package com.obtano.jassbajwa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix for the extra keys read here and for the two result actions broadcast, PREFIX +
     * RINGTONE_SET or PREFIX + ERROR.
     */
    private static final String PREFIX = "com.obtano.jassbajwa.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if( intent == null ) {
            // A null intent ends the work without any broadcast.
            return;
        }
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // 0 matches none of the three RingtoneManager types, so a missing type reaches the default
        // branch in setSound, whose IllegalArgumentException is caught below and reported as
        // ERROR.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        // Stays ERROR unless setSound returns normally, so a null item, an I/O failure or a
        // runtime exception all end in the ERROR broadcast.
        String result = "ERROR";
        try {
            if( item != null ) {
                setSound(item, folder, type);
                result = "RINGTONE_SET";
            }
        } catch( IOException | RuntimeException x ) {
            x.printStackTrace();
        }
        final Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private void setSound(final AudioItem item, final String folder, final int type)
        throws IOException
    {
        final String directory;
        final String flag;
        switch( type ) {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
            break;

        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = item.uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(name));
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension MimeTypeMap does not know, or no extension at all, leaves the type as
        // audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(flag, true);

        final InputStream in;
        // The asset path joins the folder and the item's uri with a slash, so folder tones and uri
        // a.mp3 open tones/a.mp3; a null or empty folder uses the uri alone.
        if( item.isAsset() ) {
            in = getAssets().open(folder != null && folder.length() > 0
                ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        final Uri uri;
        final OutputStream out;
        try {
            // From Android 10 on the media store writes the public folders; before, the app does.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A refused insert leaves out null, which the check below turns into an
                // IOException.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                final File file = new File(dir, name);
                // Before Android 10 the app writes the file at its full path, and the DATA column
                // tells the media store where it lies.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if( out == null ) {
                throw new IOException("The media store did not take " + name);
            }
            // The inner finally closes the output even when a read or write fails, and the outer
            // one closes the input even when no output could be opened.
            try {
                final byte[] buffer = new byte[16384];
                for( int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // On the older path out is never null, so a refused insert is only caught here, once the
        // copy has finished.
        if( uri == null ) {
            throw new IOException("The media store did not take " + name);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
