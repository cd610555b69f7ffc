/*
 * Loads the saved audio cache for the file name in the start intent and reports it in a broadcast
 * whose action ends in LOADED, with the map attached, or ERROR. A null or empty name, an
 * unreadable file, or data the map's CREATOR rejects all end in ERROR, while a missing file loads
 * as a new empty map. The file name goes back on the broadcast so receivers can tell which load
 * finished.
 */
package com.obtano.jassbajwa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map in FILENAME from the app's files folder and broadcasts LOADED with
 * it as AUDIO_CACHE, or ERROR, with the file name. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if( intent == null ) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if( filename != null && filename.length() > 0 ) {
            final File file = new File(getFilesDir(), filename);
            if( !file.exists() ) {
                cache = new AudioCacheMap();
            } else {
                final Parcel parcel = Parcel.obtain();
                try {
                    final byte[] data = new byte[(int)file.length()];
                    final InputStream in = new FileInputStream(file);
                    try {
                        int read = 0;
                        // read may return fewer bytes than asked for, so the loop continues from
                        // the offset reached: a 100-byte file read as 64 and then 36 bytes stops
                        // at 100, and an early end of stream also stops it.
                        for( int n; read < data.length && (n = in.read(data, read, data.length - read)) != -1; ) {
                            read += n;
                        }
                    } finally {
                        in.close();
                    }
                    parcel.unmarshall(data, 0, data.length);
                    // unmarshall leaves the position at the end of the data, so it is rewound
                    // before the map reads from it.
                    parcel.setDataPosition(0);
                    cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                } catch( IOException | RuntimeException x ) {
                    x.printStackTrace();
                } finally {
                    parcel.recycle();
                }
            }
        }
        final Intent broadcast = new Intent("com.obtano.jassbajwa.AudioCacheLoader.broadcast."
            + (cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        if( cache != null ) {
            broadcast.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(broadcast);
    }
}
