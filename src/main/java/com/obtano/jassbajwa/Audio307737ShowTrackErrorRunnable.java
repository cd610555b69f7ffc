package com.obtano.jassbajwa;

import android.widget.Toast;

/**
 * Simple runnable class that removes the pending dialog and displays
 * a toast message when track info could not be retrieved.
 */
final class Audio307737ShowTrackErrorRunnable implements Runnable
{

    /** Reference to parent activity */
    final Audio307737 audio;

    Audio307737ShowTrackErrorRunnable(final Audio307737 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Only dialog 3 is removed on this path. Toast.makeText needs a thread with a Looper, so
        // this must run on the UI thread.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
