/*
 * Saves the audio cache map passed in the start intent under the given file name in the app's
 * files folder. It then broadcasts an action ending in SAVED or ERROR, with the file name
 * attached. A null or empty name or a missing map gives ERROR without touching any file.
 */
package com.obtano.jassbajwa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map handed in AUDIO_CACHE to FILENAME in the app's files folder, and
 * broadcasts SAVED, or ERROR, with the file name.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_AUDIO_CACHE = "com.obtano.jassbajwa.extra.AUDIO_CACHE";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if( intent == null ) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "ERROR";
        if( filename != null && filename.length() > 0 && cache != null ) {
            final Parcel parcel = Parcel.obtain();
            try {
                cache.writeToParcel(parcel, 0);
                // The data goes to a .tmp file first and is renamed over the real file only after
                // the whole write has closed, so a failed write leaves the previously saved cache
                // in place.
                final File temp = new File(getFilesDir(), filename + ".tmp");
                final FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                // If the rename fails, the result stays ERROR.
                if( temp.renameTo(new File(getFilesDir(), filename)) ) {
                    result = "SAVED";
                }
            } catch( IOException x ) {
                x.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
        final Intent broadcast = new Intent("com.obtano.jassbajwa.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
